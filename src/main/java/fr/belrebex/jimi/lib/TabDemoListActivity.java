/*
 * Lists nine bundled demo tabs and, when one is clicked, stops the shared Player, loads that raw
 * resource under its title through TabManager and returns RESULT_OK. Two parallel arrays pair each
 * raw resource with its title string by index.
 */
package fr.belrebex.jimi.lib;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class TabDemoListActivity extends ListActivity {
	/**
	 * Index i here pairs with index i of resourceNames, and the clicked list position indexes
	 * both, so the two arrays must keep the same length and order.
	 */
	static final int[] rawResourceIds = {
		RawIds.demo_tab_1,
    	RawIds.demo_tab_2,
    	RawIds.demo_tab_3,
    	RawIds.demo_tab_4,
    	RawIds.demo_tab_5,
    	RawIds.demo_tab_6,
    	RawIds.demo_tab_7,
    	RawIds.demo_tab_8,
    	RawIds.demo_tab_9
    };

	static final int[] resourceNames = {
    	StringIds.demo_title_1,
    	StringIds.demo_title_2,
    	StringIds.demo_title_3,
    	StringIds.demo_title_4,
    	StringIds.demo_title_5,
    	StringIds.demo_title_6,
    	StringIds.demo_title_7,
    	StringIds.demo_title_8,
    	StringIds.demo_title_9
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new TabDemoAdapter(this));
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, int position, long id) {
        Player.getInstance().stop();
        // A position past the last index (8) would throw ArrayIndexOutOfBoundsException on either
        // array.
        TabManager.load(this, getResources().openRawResource(rawResourceIds[position]), getResources().getString(resourceNames[position]));
        setResult(RESULT_OK);
	}

	/**
	 * Resolves each title and compares it with equals, stopping at the first match. A null
	 * testName never matches and gives false. For example, a name equal to the demo_title_3 string
	 * returns true at i = 2.
	 */
	static boolean hasResourceName(Context ctx, String testName) {
        boolean result = false;
        for (int i = 0 ; i < resourceNames.length ; i++) {
        	String resource = ctx.getResources().getString(resourceNames[i]);
        	if (resource.equals(testName)) {
        		result = true;
        		break;
        	}
        }
        return result;
	}

}
