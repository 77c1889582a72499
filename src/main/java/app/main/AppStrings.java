/*
 * Gathers int constants of R.string under names in the app.main package, so callers there read
 * AppStrings fields instead of naming R.string. All fields are static finals fixed when the class
 * is initialised.
 */
package app.main;

import fr.belrebex.jimi.lib.R;

public abstract class AppStrings {
    /**
     * firstId and secondId are plain literals set in the static block below rather than copied
     * from R, so they never follow changes to R.
     */
    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131492913;
        secondId = 2131492914;
    }
    public static final int deviceChangeMessage = R.string.deviceChangeMessage;
    public static final int deviceLimitMessage = R.string.deviceLimitMessage;
    public static final int errorTitle = R.string.errorTitle;
    public static final int invalidCodeMessage = R.string.invalidCodeMessage;
    public static final int licenseMessage = R.string.licenseMessage;
    public static final int licenseTitle = R.string.licenseTitle;
    public static final int networkErrorMessage = R.string.networkErrorMessage;
    public static final int noEmailApp = R.string.noEmailApp;
    public static final int notFoundMessage = R.string.notFoundMessage;
    public static final int ok = R.string.ok;
    /**
     * okButton and ok hold the same R.string.ok value; either name gives the same string.
     */
    public static final int okButton = R.string.ok;
    public static final int promoMessage = R.string.promoMessage;
    public static final int promoTitle = R.string.promoTitle;
    public static final int sendEmailTitle = R.string.sendEmailTitle;
    public static final int textDialogTitle = R.string.textDialogTitle;
}
