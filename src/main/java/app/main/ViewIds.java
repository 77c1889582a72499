/*
 * Collects view id constants, one set in a static initializer and the rest taken from the
 * generated R.id class.
 */
package app.main;

import fr.belrebex.jimi.lib.R;

public abstract class ViewIds {
    public static final int viewId;

    static {
        viewId = 2131361803;
    }
    public static final int promo_container = R.id.promo_container;
    public static final int seekBar = R.id.seekBar;
    public static final int seekBarPrefix = R.id.seekBarPrefix;
    public static final int seekBarSuffix = R.id.seekBarSuffix;
    public static final int seekBarValue = R.id.seekBarValue;
}
