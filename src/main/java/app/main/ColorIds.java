package app.main;

public abstract class ColorIds {
    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131689473;
        secondId = 2131689490;
    }
}
