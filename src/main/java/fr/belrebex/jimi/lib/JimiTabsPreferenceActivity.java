/*
 * Preference screen built from XmlIds.preferences, in which the base class refuses changes to the
 * string-count key outside the main package. The share and keep-screen entries are shown only
 * while the display preference holds its advanced value. The display preference gets its own
 * change handler, which replaces any listener the base class gave it.
 */
package fr.belrebex.jimi.lib;

import android.os.Bundle;
import android.preference.Preference;

public class JimiTabsPreferenceActivity extends LimitedPreferenceActivity {
    
    private final static int[] prefKeys = {StringIds.pref_string_count};

    private Preference modePref;

    private Preference keepScreenPref;

    private Preference sharePref;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        modePref = findPreference(
            getResources().getString( StringIds.pref_display ) );
        sharePref = findPreference(getResources().getString( StringIds.pref_share ) );
        keepScreenPref = findPreference(
            getResources().getString( StringIds.pref_keep_screen ) );

        updateOptionalPrefs(
            AppInitializer.getString( StringIds.pref_display ) );
        modePref.setOnPreferenceChangeListener( new PrefChangeHandler( this ) );

    }

    /**
     * Takes an Object so it can be called with a preference change's new value. Anything other
     * than the advanced display string, null included, removes both entries.
     */
    final void updateOptionalPrefs( Object newValue ) {
        if( getResources().getString( StringIds.pref_display_advanced ).equals(
                newValue ) ) {
            getPreferenceScreen().addPreference( sharePref );
            getPreferenceScreen().addPreference( keepScreenPref );
        } else {
            getPreferenceScreen().removePreference( sharePref );
            getPreferenceScreen().removePreference( keepScreenPref );
        }
    }

    // LimitedPreferenceActivity

    @Override
    protected final int getPrefsXml() {
        return XmlIds.preferences;
    }

    @Override
    protected final int[] getLockedKeys() {
        return prefKeys;
    }

}
