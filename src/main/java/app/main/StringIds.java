package app.main;

public abstract class StringIds {
    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131492913;
        secondId = 2131492914;
    }
}
