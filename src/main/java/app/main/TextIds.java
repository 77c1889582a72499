package app.main;

public abstract class TextIds {
    public static final int textId;

    static {
        textId = 2131820720;
    }
}
