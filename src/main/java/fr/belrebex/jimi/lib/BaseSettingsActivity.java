/*
 * Preference screen that vetoes changes to chosen keys in restricted builds. onCreate loads the
 * subclass's XML and makes the activity the change listener. onPreferenceChange lets every change
 * through in the full package outside one distributor, or for that distributor once a promo is
 * activated. Otherwise it refuses changes to the keys from getPreferenceKeys and opens the promo
 * or upgrade dialog.
 */
package fr.belrebex.jimi.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.main.PromoCodeUtils;

public abstract class BaseSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    protected abstract int getPreferencesXml();

    protected abstract int[] getPreferenceKeys();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(getPreferencesXml());

        // Only preferences whose key already has a stored value get the listener, so a key that
        // was never written is not gated.
        for (String key : getPreferenceManager().getSharedPreferences().getAll().keySet()) {
            Preference preference = getPreferenceManager().findPreference(key);
            if (preference != null) {
                preference.setOnPreferenceChangeListener(this);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case R.id.dialogAbout:
                return BaseApplication.buildAboutDialog(this, new AlertDialog.Builder(this));

            case R.id.dialogPromo:
                return PromoCodeUtils.createPromoDialog(this);
        }

        return super.onCreateDialog(id);
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Reduces to: the distributor flag is set and a promo is activated, or the flag is clear
        // and this is the main package.
        if ((BaseApplication.isComputerBildDistributor() || BaseApplication.isMainPackage()) && (!BaseApplication
                .isComputerBildDistributor() || PromoCodeUtils.isPromoActivated(this))) {
            return true;
        }

        for (int id : getPreferenceKeys()) {
            if (PreferenceStore.getKeyName(id).equals(preference.getKey())) {
                if (BaseApplication.isComputerBildDistributor() && !PromoCodeUtils.isPromoActivated(this)) {
                    showDialog(R.id.dialogPromo);
                } else {
                    showDialog(R.id.dialogAbout);
                }

                // Returning false rejects the new value, so it is not saved.
                return false;
            }
        }

        return true;
    }
}
