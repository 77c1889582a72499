/*
 * Holds one string resource identifier as a constant set in a static initializer.
 */
package app.main;

public abstract class TextIds {
    public static final int loadingDialog;

    static {
        loadingDialog = 2131820720;
    }
}
