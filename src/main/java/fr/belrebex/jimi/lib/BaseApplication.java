/*
 * Application subclass that installs a crash handler, fills preference defaults, derives baseAppId
 * from the package name and then publishes itself in a static. The static helpers for the about
 * text, upgrade dialog, version info and quotes read that static, as does GuitarSkin's static
 * initializer, so they only work once onCreate has run.
 */
package fr.belrebex.jimi.lib;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;

import app.main.CommonUtils;

import fr.belrebex.lib.CrashReporter;
import fr.belrebex.lib.InfoActivity;
import fr.belrebex.lib.Platform;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stores itself in a static for getContext(); subclasses supply the preference XML ids.
 */
public abstract class BaseApplication extends Application {

    private enum VersionField {
        NAME,
        CODE
    }

    /**
     * Package name with a trailing ".lite" removed; used for the market link, the legal string
     * name, isMainPackage and the external skin folder.
     */
    static String baseAppId;
    private static Application app;
    static final byte[] sequence = new byte[]{13, 21, 34, 55, 89, 123};

    /**
     * Fills a map of placeholder values, reads the raw about template as UTF-8, substitutes the
     * values and parses the result as HTML. Optional entries (distributor, translator, legal) are
     * simply left out of the map; any exception is logged and null is returned.
     */
    public static Spanned getAboutText() {

        try {
            Map replacements = new HashMap();
            replacements.put("app_name", app.getResources().getString(StringIds.appName));
            // Gives for example "Version: 2.1 (21)"; a part whose package lookup failed prints as
            // null.
            replacements.put("version", "Version: " + BaseApplication.getVersionName() + " (" + BaseApplication
                    .getVersionCode() + ")");
            replacements.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            // The distributor line is added for every distributor value except one.
            if (Platform.distributor != Platform.Distributor.Samsung) {
                replacements.put("distributor", "Distributor: " + Platform.distributor.name());
            }

            String transl = app.getResources().getString(StringIds.translator);
            if (transl.length() > 0) {
                replacements.put("translator", "Translator (" + Locale.getDefault().getDisplayLanguage(Locale
                        .ENGLISH) + "): " + transl);
            }

            // The legal text is looked up by name at run time, "legal." plus baseAppId;
            // getIdentifier returns 0 when no such string exists, and then no legal entry is
            // added.
            int legalId = app.getResources().getIdentifier("legal." + baseAppId, "string", app.getPackageName());
            if (legalId != 0) {
                replacements.put("legal", app.getResources().getString(legalId));
            }

            replacements.put("quote", randomQuote());
            return Html.fromHtml(CommonUtils.replacePlaceholders(CommonUtils.readText(app.getResources().openRawResource(RawIds.aboutTemplate), "UTF-8"), replacements));
        } catch (Exception e) {
            CrashReporter.logException(e);
            return null;
        }
    }

    /**
     * Despite its name, this builds the upgrade prompt: the positive button opens the market page
     * for baseAppId, and the negative button only dismisses. Texts come from the application
     * context; the passed context is used only by the click handler.
     */
    public static AlertDialog buildAboutDialog(final Context context, AlertDialog.Builder builder) {

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getContext().getResources().getString(StringIds.upgradeTitle));
        builder.setMessage(getContext().getResources().getString(StringIds.upgradeMessage));
        builder.setPositiveButton(getContext().getResources().getString(StringIds.upgradeButton), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                InfoActivity.market(context, baseAppId);
            }
        });
        builder.setNegativeButton(getContext().getResources().getString(StringIds.cancel), null);
        return builder.create();
    }

    public static Context getContext() {
        return app;
    }

    public abstract int[] getPreferenceXmlIds();

    public static boolean isMainPackage() {
        return app.getPackageName().equals(baseAppId);
    }

    public static boolean isComputerBildDistributor() {
        return Platform.distributor == Platform.Distributor.ComputerBild;
    }

    public static String randomQuote() {

        String[] quotes = app.getResources().getStringArray(ArrayIds.quotes);
        // The array holds quote and author pairs, so only even indexes are picked: with 6 entries,
        // random()*3 truncates to 0, 1 or 2, giving index 0, 2 or 4, and i + 1 is the author.
        int i = (int) (Math.random() * quotes.length / 2) * 2;
        return "\u201C" + quotes[i] + "\u201D\n\u2212 " + quotes[i + 1];
    }

    private static String getVersionInfo(VersionField field) {

        try {
            Context context = getContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (field == VersionField.NAME) {
                return packageInfo.versionName;
            } else if (field == VersionField.CODE) {
                return String.valueOf(packageInfo.versionCode);
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            CrashReporter.logException(e);
        }
        return null;
    }

    public static String getVersionCode() {
        return BaseApplication.getVersionInfo(VersionField.CODE);
    }

    public static String getVersionName() {
        return BaseApplication.getVersionInfo(VersionField.NAME);
    }

    @Override
    public void onCreate() {

        // Installed first so that uncaught exceptions from the rest of startup also reach the
        // crash reporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

        super.onCreate();

        PreferenceStore.initDefaults(this, getPreferenceXmlIds());

        // For example "a.b.lite" becomes "a.b": the 5 characters of ".lite" are cut.
        if (getPackageName().endsWith(".lite")) {
            baseAppId = getPackageName().substring(0, getPackageName().length() - 5);
        } else {
            baseAppId = getPackageName();
        }

        new File(getFilesDir(), "data").mkdirs();

        // Static helpers and GuitarSkin's static initializer read this through getContext, so they
        // must not run before this assignment.
        app = this;

        DolbyManager.initialize(this);
    }
}
