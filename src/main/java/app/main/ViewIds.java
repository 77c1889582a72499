package app.main;

public abstract class ViewIds {
    public static final int viewId;

    static {
        viewId = 2131361803;
    }
}
