package app.main;

public abstract class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2130903054;
    }
}
