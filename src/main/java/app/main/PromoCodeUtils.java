/*
 * Handles entering and checking a promo code. createPromoDialog shows a non-cancelable dialog with
 * a text field; its positive button starts a PromoCodeValidationTask, which sends the code in an
 * HTTP GET off the main thread. On a VALID reply the task writes the XOR-encoded device id to the
 * private file promo_code. isPromoActivated later decodes that file and compares it with the
 * current device's id, so the stored activation matches only the device that wrote it.
 */
package app.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class PromoCodeUtils {
    private static String getAndroidId(Context context) {
        // Reads the Settings.Secure android_id value that activation is bound to.
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    public static AlertDialog createPromoDialog(final Context context) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        // Non-cancelable, so the dialog closes only through its buttons.
        b.setCancelable(false);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(AppStrings.promoTitle);
        b.setMessage(AppStrings.promoMessage);
        final EditText input = new EditText(context);
        b.setView(input);
        b.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null);
        b.setPositiveButton(AppStrings.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new PromoCodeValidationTask(context, input.getText().toString()).execute(new Void[0]);
            }
        });
        return b.create();
    }

    public static boolean isPromoActivated(Context context) {
        // A missing file means not activated, without trying to open it.
        if (!new File(context.getFilesDir(), "promo_code").exists()) {
            return false;
        }
        try {
            // the stored value is the encoded device id
            FileInputStream fis = context.openFileInput("promo_code");
            return CommonUtils.xorString(CommonUtils.readText(fis, null), "").equalsIgnoreCase(getAndroidId(context));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static class PromoCodeValidationTask extends AsyncTask<Void, Void, Boolean> {
        private Exception error;
        private Context mContext;
        private String mPromoCode;

        private PromoCodeValidationTask(Context context, String promoCode) {
            this.mContext = context;
            this.mPromoCode = promoCode.replaceAll("", "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return validateCode(params);
        }

        protected Boolean validateCode(Void... params) {
            // Codes shorter than 10 characters fail without any network call.
            if (this.mPromoCode.length() < 10) {
                return false;
            }
            HttpClient httpClient = new DefaultHttpClient();
            // The code is split after its 2nd and 6th characters, e.g. ABCDEFGHIJ becomes
            // AB-CDEF-GHIJ in the request path.
            String url = "https://promo.example/" + this.mPromoCode.substring(0, 2) + "-" + this.mPromoCode.substring(2, 6) + "-" + this.mPromoCode.substring(6);
            HttpGet httpGet = new HttpGet(url);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                // Only a body exactly equal to VALID counts; any other reply gives false, and an
                // I/O error is kept in error for the message.
                return "VALID".equals(CommonUtils.readText(response.getEntity().getContent(), null));
            } catch (IOException e) {
                this.error = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        protected void showResult(Boolean result) {
            if (result.booleanValue()) {
                try {
                    // Mode 0 is the private mode and replaces any earlier file; on success no
                    // dialog is shown.
                    PrintStream out = new PrintStream(this.mContext.openFileOutput("promo_code", 0));
                    out.print(CommonUtils.xorString(PromoCodeUtils.getAndroidId(this.mContext), ""));
                    return;
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            AlertDialog.Builder b = new AlertDialog.Builder(this.mContext);
            b.setCancelable(false);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setTitle(AppStrings.errorTitle);
            Exception exc = this.error;
            // A stored exception's message takes priority over the invalid-code text, so a network
            // failure shows its own reason.
            b.setMessage(exc != null ? exc.getMessage() : this.mContext.getString(AppStrings.invalidCodeMessage));
            b.setPositiveButton(AppStrings.ok, (DialogInterface.OnClickListener) null);
            b.create().show();
        }
    }
}
