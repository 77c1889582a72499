/*
 * Acts as the base application class for an app sold as a full edition and a ".lite" edition.
 * onCreate installs a crash handler, runs resource setup, derives the shared base package name and
 * stores the instance in a static field. The static helpers (version lookup, store and developer
 * pages, rate dialog, about text, support email) all read that field, so they can only be used
 * once onCreate has run. Store links are chosen per ActivityHelper.distributor, with web addresses
 * as fallback when no matching app can handle them.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import fr.belrebex.util.TemplateUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class GuitarApplication extends Application {

    private static Application appContext;
    static String packageBaseName;

    @Override
    public void onCreate() {
        // Set before super.onCreate so that an exception thrown anywhere later in startup still
        // reaches ErrorReporter.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());
        super.onCreate();
        AppInitializer.init(this, getResourceIds());
        // The lite edition shares its base package name with the full edition
        if (getPackageName().endsWith(".lite"))
            packageBaseName = getPackageName().substring(0, getPackageName().length() - 5);
        else
            packageBaseName = getPackageName();
        // Creates the "data" folder inside internal storage, including any missing parent folders.
        new File(getFilesDir(), "data").mkdirs();
        // Assigned last, so any static helper called before this point would read a null context.
        appContext = this;
    }

    /**
     * Subclasses supply the IDs passed to AppInitializer.init, which runs before the package name
     * is derived or the context is stored.
     */
    public abstract int[] getResourceIds();

    public static Context getContext() {
        return appContext;
    }

    public static String getVersionName() {
        return readVersion(VersionField.NAME);
    }

    public static String getVersionCode() {
        return readVersion(VersionField.CODE);
    }

    /**
     * Returns null when the package manager cannot find this package; the error is logged and not
     * rethrown.
     */
    private static String readVersion(VersionField field) {
        String result = null;
        try {
            PackageManager manager = appContext.getPackageManager();
            PackageInfo infos = manager.getPackageInfo(appContext.getPackageName(), 0);
            if (field == VersionField.NAME)
                result = infos.versionName;
            else if (field == VersionField.CODE)
                result = String.valueOf(infos.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", "", e);
        }
        return result;
    }

    public static boolean isMainPackage() {
        // True in the full edition; in the lite edition the name still ends in ".lite" and differs
        // from the base name.
        return appContext.getPackageName().equals(packageBaseName);
    }

    static void openStorePage(boolean mainPackage) {
        // Passing true sends a lite user to the full edition's store page; false opens the page of
        // the running package.
        String packageName = mainPackage ? packageBaseName : appContext.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = null;
        switch (ActivityHelper.distributor) {

            case Mobiroo:
                intent = appContext.getPackageManager()
                    .getLaunchIntentForPackage("com.mobiroo.appexy99");
                break;

            case Amazon:
                uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName);
                break;

            case Vodafone:
                uri = Uri.parse("vfstore://article/id/ARTICLE_ID");
                intent = new Intent();
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                break;

            case Samsung:
                uri = Uri.parse("samsungapps://ProductDetail/" + packageName);
                break;

            case Verizon:
                if (packageName.contains("jimi.guitar"))
                    uri = Uri.parse("vzw://ky/JimiGuitar");
                else if (packageName.contains("jimi.tabs"))
                    uri = Uri.parse("vzw://ky/JimiTabs");
                break;

            default:
                break;
        }
        // Only some distributor cases build their own intent; the others just change the URI,
        // which is then opened as a plain view.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing store app is reported for every distributor but one before the web
            // fallback is tried.
            if (ActivityHelper.distributor != Distributor.Samsung)
                ErrorReporter.report(e);
            // No store app available: fall back to the store's web page
            switch (ActivityHelper.distributor) {

                case LG:
                    uri = Uri.parse("http://www.lgworld.com/");
                    break;

                case Samsung:
                    uri = Uri.parse("http://www.samsungapps.com/");
                    break;

                case SlideME:
                    uri = Uri.parse("http://m.slideme.org/user/samplepublisher");
                    break;

                case Vodafone:
                    uri = Uri.parse("http://shop.sp.vodafone.com/nmbs_PRD/vfstore/article/id/ARTICLE_ID");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    break;

                default:
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                    break;

            }
            // Except in the one case that builds a fresh view intent, the intent tried above is
            // reused, so only its data and flags are replaced here.
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    /**
     * The caller provides the builder; the dialog is created but not shown, and the negative
     * button has no listener, so it only dismisses.
     */
    public static AlertDialog createRateDialog(AlertDialog.Builder builder) {
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(appContext.getResources().getString(StringIds.rateDialogTitle));
        builder.setMessage(appContext.getResources().getString(StringIds.rateDialogMessage));
        builder.setPositiveButton(appContext.getResources().getString(StringIds.rateDialogPositive), new RateDialogListener());
        builder.setNegativeButton(appContext.getResources().getString(StringIds.rateDialogNegative), null);
        return builder.create();
    }

    public static void openDeveloperPage() {
        Intent intent;
        switch (ActivityHelper.distributor) {

            case Amazon:
                intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appContext.getPackageName() + "&showAll=1"));
                break;

            case Samsung:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://SellerDetail/SELLER_ID"));
                break;

            case Mobiroo:
                intent = appContext.getPackageManager()
                    .getLaunchIntentForPackage("com.mobiroo.appexy99");
                break;

            case Google:
            case AppsLib:
            case BlackBerry:
            case SlideME:
                // These distributors take the store-app search URI; distributors without a case
                // here use the web search page.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher"));
                break;

            default:
                intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q=pub:SamplePublisher"));
                break;

        }
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            ErrorReporter.log(e.toString());
            ErrorReporter.log(e.getStackTrace()[0].toString());
            intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/search?q=pub:SamplePublisher"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    public static Spanned getAboutText() {
        try {
            Map<String, String> variables = new HashMap<String, String>();
            variables.put("app_name", appContext.getResources().getString(StringIds.appName));
            // Both version fields are read separately, for example "Version: 1.2 (12)".
            variables.put("version", "Version: " + readVersion(VersionField.NAME) + " (" + readVersion(VersionField.CODE) + ")");
            variables.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            // The distributor line is left out for one distributor, so the template gets no
            // "distributor" value then.
            if (ActivityHelper.distributor != Distributor.Samsung)
                variables.put("distributor", "Distributor: " + ActivityHelper.distributor.name());
            String translator = appContext.getResources().getString(StringIds.translatorName);
            // An empty translator string means no translation credit is added.
            if (translator.length() > 0)
                variables.put("translator", "Translator (" + (Locale.getDefault().getDisplayLanguage(Locale.ENGLISH)) + "): " + translator);

            // The key uses the base package name, so the lite and full editions look up the same
            // legal text; getIdentifier returns 0 when no such string exists.
            int id = appContext.getResources().getIdentifier("legal." + packageBaseName, "string", appContext.getPackageName());
            if (id != 0)
                variables.put("legal", appContext.getResources().getString(id));

            variables.put("quote", getRandomQuote());

            // The raw about template is read as UTF-8, filled with the variables above, then
            // parsed as HTML into styled text.
            String template = TemplateUtils.readString(appContext.getResources().openRawResource(RawIds.aboutTemplate), "UTF-8");
            String about = TemplateUtils.applyTemplate(template, variables);

            return Html.fromHtml(about);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        // Reached only after an exception has been reported, so callers must handle a null result.
        return null;
    }

    public static String getRandomQuote() {
        // The array holds pairs: quote followed by its author
        String[] quotes = appContext.getResources().getStringArray(ArrayIds.quotes);
        // Picks a pair index: with six entries (three pairs) and a random value of 0.9, 6 × 0.9 /
        // 2 = 2.7, which truncates to pair 2, so entries 4 and 5 are used.
        int index = (int) ((Math.random() * quotes.length) / 2);
        return "“" + quotes[index * 2] + "”" + "\n" + "− " + quotes[index * 2 + 1];
    }

    public static void sendSupportEmail(Activity context, String subject, String body) {
        boolean sent = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        PackageManager pm = context.getPackageManager();
        // Checks that some activity can handle the send intent before opening the chooser, so a
        // device with no mail client gets the toast instead.
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            try {
                context.startActivity(Intent.createChooser(intent, context.getResources().getString(StringIds.emailChooserTitle)));
                sent = true;
            } catch (android.content.ActivityNotFoundException e) {
            }
        }
        // Also reached when the chooser could not be started, telling the user to write to the
        // support address by hand.
        if (!sent)
            Toast.makeText(context, context.getResources().getString(StringIds.noEmailClient) + " support@mail.example", Toast.LENGTH_LONG).show();
    }

}
