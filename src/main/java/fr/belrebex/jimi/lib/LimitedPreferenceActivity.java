/*
 * Base preference screen that loads a subclass's XML and vetoes changes to subclass-listed keys
 * outside the main package. Subclasses supply the XML and the locked keys. Only preferences that
 * already have a stored value get this class as their change listener.
 */
package fr.belrebex.jimi.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.Map;
import java.util.Set;

public abstract class LimitedPreferenceActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( getPrefsXml() );
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // getAll lists only keys with a saved value, so a preference never written yet is not
        // guarded here.
        Map<String, ?> prefsMap = prefs.getAll();
        Set<String> keys = prefsMap.keySet();
        for( String key : keys ) {
            Preference preference = getPreferenceManager().findPreference( key );
            if( preference != null ) {
                preference.setOnPreferenceChangeListener( this );
            }
        }
    }

    @Override
    public boolean onPreferenceChange( Preference preference, Object newValue ) {
        boolean result = false;
        // Returning false makes the framework keep the old value, and dialog 1 offers the rate
        // dialog instead. The main package accepts every change.
        if( !GuitarApplication.isMainPackage() ) {
            int[] keys = getLockedKeys();
            for( int key : keys ) {
                if( AppInitializer.getKey( key ).equals( preference.getKey() ) ) {
                    showDialog( 1 );
                    return false;
                }
            }
        }
        result = true;
        return result;
    }

    // Dialog

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog result;
        AlertDialog.Builder builder;
        switch( id ) {
            case 1:
                builder = new AlertDialog.Builder( this );
                result = GuitarApplication.createRateDialog( builder );
                break;
            default:
                result = super.onCreateDialog( id );
                break;
        }
        return result;
    }

    protected abstract int[] getLockedKeys();

    protected abstract int getPrefsXml();

}
