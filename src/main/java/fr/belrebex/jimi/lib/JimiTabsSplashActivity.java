/*
 * Splash screen that, when asked to open the main activity, starts JimiTabsActivity and then
 * finishes itself.
 */
package fr.belrebex.jimi.lib;

import android.content.Intent;

public class JimiTabsSplashActivity extends GuitarActivity {

    @Override
    protected final void openMainActivity() {
        startActivity( new Intent( this, JimiTabsActivity.class ) );
        finish();
    }

}
