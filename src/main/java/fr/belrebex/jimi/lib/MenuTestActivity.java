/*
 * Activity whose options menu is left entirely to the default Activity behaviour.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.view.Menu;

public class MenuTestActivity extends Activity {
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return super.onCreateOptionsMenu( menu );
    }

}
