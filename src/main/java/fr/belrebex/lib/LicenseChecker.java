/*
 * Checks the app's license, first against a cached server response and otherwise by asking a
 * licensing server. checkLicense reads the cached file, and if it is not still valid, it either
 * re-verifies the stored key or prompts for one in a dialog. LicenseVerifyTask encrypts the
 * request with the bundled RSA public key, posts it off the UI thread and then, on the UI thread,
 * decrypts the reply with the same key. A valid reply is saved as the new cache and the callback
 * is invoked. Every error ends in a dialog that finishes the activity.
 */
package fr.belrebex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Base64;
import app.main.AppStrings;
import app.main.CommonUtils;

public abstract class LicenseChecker
{
  	public interface LicenseCallback {
  		void onLicenseResult();
  	}


	/* Configuration */

	private static final String logTag = LicenseChecker.class.getSimpleName();
	/**
	 * Every verification request is posted here as a form field named "data".
	 */
	private static final String licensingUrl = "http://licensing.example/key/verify.php";

	/**
	 * Fifteen minutes in milliseconds (900,000): a fresh server reply whose timestamp is older
	 * than this is rejected as "EXPIRY".
	 */
	private static final int responseLimit = 1000 * 60 * 15;

	/**
	 * Built once when the class initialises; if decoding fails, loadPublicKey's RuntimeException
	 * surfaces as a class initialisation error.
	 */
	private static final PublicKey publicKey = loadPublicKey();


	/* Public methods */

	public static synchronized void checkLicense(Activity activity, LicenseCallback callback)
	{
		// Stays null unless a cache file was read, so it decides between re-verifying a stored key
		// and prompting the user.
		String licenseKey = null;

		try {
			if (new File(activity.getFilesDir(), "licensing_response").exists())
			{
				// a cached response stays valid for 48 hours
				JSONObject resp = decryptResponse(CommonUtils.readText(activity.openFileInput("licensing_response"), null));
				// The server's "time" is in seconds, so it is scaled to milliseconds to compare
				// with currentTimeMillis.
				long time = resp.getLong("time") * 1000, threshold = 1000L * 60 * 60 * 48;
				String device = resp.getString("device"), result = resp.getString("result");
				licenseKey = resp.getString("key");

				// This leaves the milliseconds of validity remaining. For example, a reply stamped
				// 1,000 s with now at 50,000,000 ms gives 1,000,000 + 172,800,000 - 50,000,000 =
				// 123,800,000, which is still valid.
				if ((time += threshold - System.currentTimeMillis()) > 0)
				{
					// The cache is accepted only for the same device hash and an "OK" result;
					// otherwise the stored key is sent for verification again.
					if (device.equals(Long.toHexString(AndroidUtils.getDeviceHash(activity))) && "OK".equals(result)) {
						Log.i(logTag, String.valueOf(time/1000));
						return;
					}
				}
			}
		}
		catch (Exception x) {
			// Any failure reading or parsing the cache, including a reply with no expected field,
			// aborts the check instead of prompting.
			throw new RuntimeException(x);
		}

		// The synchronized lock covers only the cache read above, because verification runs
		// asynchronously after this method returns.
		if (licenseKey != null)
			new LicenseVerifyTask(activity, licenseKey, callback).execute(new Void[0]);
		else
			createLicenseDialog(activity, callback).show();
	}

	/* Private helpers */

	private static PublicKey loadPublicKey()
	{
        try {
            // The decoded bytes are an X.509 SubjectPublicKeyInfo structure, which is what
            // X509EncodedKeySpec expects.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(
            		new X509EncodedKeySpec(
            			Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoWmc7sr3NYjTOscPi84N4McEHzXyjf2a+lxvea4qPtoRAsKDnZ0/O7mfYpQz4ey6CzWqltfuf+HsLQbg3ZJ+q7lwuJgHgy+4PV5HW4oQZOGE6KsKEEAIQIWSz31nAm/QUBgWo2cQZ9J9GjIeuZiO/9s+AiByg3j6wr8TK/0BIWhWuQw97Bqa+vvCfmntdLAZ9tAynMO49HxgNtJgzFcnJrhYCHyIgIq0BWw7Ct2cknB7TQJWpcz7Gc/muYiB1M+iA9UYi48wZhlqWKZbYqgwbe6wEKYakEwjIGTLHOb04F7K9DNMLk9TfmdzN+piQf8463XxvwPI49Yj7T/rZHtxoQIDAQAB", 0)
            		)
            	);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

	private static AlertDialog createLicenseDialog(final Activity activity, final LicenseCallback callback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog cannot be dismissed with back, so the user must submit a key.
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(AppStrings.licenseTitle);
		builder.setMessage(AppStrings.licenseMessage);

		final EditText keyInput = new EditText(activity);
		// Input is capped at 12 characters in capitals, matching the exact length accepted below.
		keyInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		builder.setView(keyInput);

		builder.setPositiveButton(AppStrings.okButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String key = keyInput.getText().toString();

				// A key of any other length is reported as NOT_FOUND without contacting the
				// server, and that dialog finishes the activity.
				if (key != null && key.length() == 12) {
					new LicenseVerifyTask(activity, key, callback).execute(new Void[0]);
				} else {
					createErrorDialog(activity, getErrorMessage(activity, "NOT_FOUND")).show();
				}
			}
		});

		return builder.create();
	}

	private static AlertDialog createErrorDialog(final Activity activity, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(AppStrings.errorTitle);
		builder.setMessage(message);

		builder.setPositiveButton(AppStrings.okButton, new DialogInterface.OnClickListener() {
			// Every error path ends the activity once the user acknowledges it.
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});

		return builder.create();
	}

	/**
	 * Maps known server result codes to localized messages; any other code is shown after the
	 * error title, e.g. "Error: X".
	 */
	private static String getErrorMessage(Context context, String error)
	{
		if ("DEVICE_CHANGE".equals(error))
			return context.getString(AppStrings.deviceChangeMessage);
		if ("DEVICE_LIMIT".equals(error))
			return context.getString(AppStrings.deviceLimitMessage);
		if ("NOT_FOUND".equals(error))
			return context.getString(AppStrings.notFoundMessage);

		return context.getString(AppStrings.errorTitle)+": "+error;
	}

	private static JSONObject decryptResponse(String raw)
	{
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	        cipher.init(Cipher.DECRYPT_MODE, publicKey);
	        // Only a single RSA block is decrypted, so the reply must fit in one block of the
	        // key's size.
	        String json = new String(cipher.doFinal(Base64.decode(raw, 0)));
	        return new JSONObject(json);
		}
		catch (Exception e) {
			CrashReporter.logException(e);

			try {
				// Failures are turned into an object carrying "error", so callers see a
				// server-like error instead of an exception.
				return new JSONObject().put("error", e.toString());
			}
			catch (JSONException ex) {
				CrashReporter.logException(e);
			}
		}

		return null;
	}

	/* Internal classes */

	private static class LicenseVerifyTask extends AsyncTask
	{
		private Activity activity;
		private String licenseKey;
		private LicenseCallback callback;
		private Exception error;

		private LicenseVerifyTask(Activity activity, String licenseKey, LicenseCallback callback)
		{
			this.activity = activity;
			this.licenseKey = licenseKey;
			this.callback = callback;
			// The cache is deleted as soon as a verification starts, so a failed verification
			// never leaves an older response in place.
			activity.deleteFile("licensing_response");
		}

		protected String verify(Void... params)
		{
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				// 30 seconds for the connection and 30 seconds for each read; a timeout reaches
				// handleResponse as an IOException and shows the network error message.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);

				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(licensingUrl);

				// The device is identified by the same hex hash that checkLicense compares against
				// the cached "device" field.
				String request = String.format(Locale.ENGLISH, "{\"v\":%d,\"key\":\"%s\",\"app\":\"%s\",\"device\":\"%s\"}",
						1, licenseKey, AndroidUtils.getAppLabel(activity), Long.toHexString(AndroidUtils.getDeviceHash(activity)));

				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
				// The whole JSON request is encrypted as one RSA block, which limits how long the
				// key and app label can be.
				request = Base64.encodeToString(cipher.doFinal(request.getBytes()), 0);

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("data", request));
				httpPost.setEntity(new UrlEncodedFormEntity(pairs));

				HttpResponse response = client.execute(httpPost);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 256);
				// Only the first line of the body is read, so the server must send the encrypted
				// reply on one line.
				return reader.readLine();
			}
			catch (Exception e) {
				CrashReporter.logException(e);
				// The exception is kept because doInBackground cannot show UI; handleResponse
				// rethrows it on the UI thread.
				error = e;
			}
			return null;
		}

		protected void handleResponse(String rawResponse)
		{
			String errorMessage = null, error = null;

			try {
				if (this.error != null) {
					// Rethrowing sends transport failures through the same catch block as parsing
					// failures.
					throw this.error;
				}

				JSONObject resp = decryptResponse(rawResponse);

				if (resp.has("error")) {
					error = resp.getString("error");
					// The finally block still runs, so the raw error string is shown in the error
					// dialog.
					return;
				}

				String result = resp.getString("result");
				long time = resp.getLong("time") * 1000;
				Log.i(logTag, result);

				if (!"OK".equals(result)) {
					error = getErrorMessage(activity, result);
				}
				else if (System.currentTimeMillis() > time + responseLimit) {
					error = "EXPIRY";
				}
				else if (!activity.isFinishing())
				{
					// The still-encrypted reply is stored, so checkLicense must decrypt the cache
					// with the same public key.
					PrintStream out = new PrintStream(activity.openFileOutput("licensing_response", 0));
					out.print(rawResponse);
					out.close();
				}
			}
			catch (Exception e) {
				CrashReporter.logException(e);

				// Network failures get a friendly message, and other failures show the exception
				// text or, if there is none, the class name.
				if (e instanceof IOException) {
					errorMessage = activity.getString(AppStrings.networkErrorMessage);
				}
				else {
					errorMessage = e.getMessage();
					if (errorMessage == null) {
						errorMessage = e.getClass().getSimpleName();
					}
				}
			}
			finally {
				// Exception messages take priority over server error codes, and dialogs are shown
				// only while the activity is not finishing.
				if (errorMessage != null && !activity.isFinishing()) {
					createErrorDialog(activity, errorMessage).show();
				}
				else if (error != null && !activity.isFinishing()) {
					createErrorDialog(activity, error).show();
				}
				else {
					// Runs whenever no dialog was shown above.
					callback.onLicenseResult();
				}
			}
		}

		protected Object doInBackground(Object[] params) {
			// Runs on a worker thread, so the network call stays off the UI thread.
			return verify((Void[]) params);
		}

		protected void onPostExecute(Object result) {
			// Runs on the UI thread with the line read by verify, or null after a failure.
			handleResponse((String) result);
		}
	}
}
