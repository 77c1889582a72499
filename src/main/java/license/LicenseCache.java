/*
 * Stores the last non-retry license response and its signature in private SharedPreferences
 * through PreferenceStorage. The stored pair counts as a license only while its signature still
 * verifies against the public key. hasCachedLicense clears the pair when verification fails or
 * throws, so a bad entry is checked once and then dropped. Because the preference file name is
 * derived from the public key, each key gets its own store.
 */
package license;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.PublicKey;

import util.Base642;
import util.Log2;
import util.PreferenceStorage;

public class LicenseCache {

    private PublicKey publicKey;
    private PreferenceStorage preferences;

    public LicenseCache(Context context, Obfuscator obfuscator, PublicKey publicKey) {
        this.publicKey = publicKey;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                preferencesName(publicKey, obfuscator), Context.MODE_PRIVATE);
        preferences = new PreferenceStorage(sharedPreferences, obfuscator);
    }

    // Preference file name is derived from the obfuscated, Base64-encoded public key
    private String preferencesName(final PublicKey publicKey, final Obfuscator obfuscator) {
        String b64pk = Base642.encode(publicKey.getEncoded(), false);
        String stringForHash = Base642.encode(obfuscator.obfuscate(b64pk).getBytes(), false);
        // Keeps the first 30 characters as the file name; an encoded string shorter than 30
        // characters would make substring throw StringIndexOutOfBoundsException.
        String fileName = stringForHash.substring(0, 30);
        Log2.d("LGLicenseProtector", "Preference Filename : " + fileName);
        return fileName;
    }

    public void cacheResponse(LicenseResponse result) {
        // Retry responses are skipped, so they never overwrite a stored response and signature.
        if (!result.retry) {
            preferences.put("raw", result.responseData);
            preferences.put("sig", result.signature);
            preferences.commit();
        }
    }

    public void clearCache() {
        preferences.remove("raw");
        preferences.remove("sig");
        preferences.commit();
    }

    public boolean hasCachedLicense() {
        try {
            String cachedResponse = preferences.get("raw", "");
            String signatureToCheck = preferences.get("sig", "");

            if (cachedResponse == "" || signatureToCheck == "") {
                Log2.d("LGLicenseProtector", "There is no cached license");
                return false;
            }

            Log2.d("LGLicenseProtector", "cached license responseData = " + cachedResponse);
            Log2.d("LGLicenseProtector", "cached license signature    = " + signatureToCheck);
            if (LicenseValidator.verifySignature(publicKey, cachedResponse, signatureToCheck)) {
                Log2.d("LGLicenseProtector", "Signature validation success");
            } else {
                Log2.d("LGLicenseProtector", "Signature validation failed, Delete cached license");
                clearCache();
                return false;
            }
        } catch (Exception e) {
            // Any exception while reading or verifying is handled the same way as a failed
            // signature: the cache is cleared and false is returned.
            e.printStackTrace();
            Log2.e("LGLicenseProtector", "signature verification error");
            clearCache();
            return false;
        }

        return true;
    }

}
