/*
 * Adds sharp and flat buttons, always shown in the action bar, to the chord play screen and passes
 * a step of +1 or -1 to the inherited changeAccidental. The home button and the back key both just
 * finish the activity, so neither reaches the parent's handling.
 */
package fr.belrebex.jimi.lib;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import fr.belrebex.lib.AndroidUtils;

public class AllChordEditActivity extends AllChordPlayActivity implements View.OnClickListener {

	private static final int MENU_UP = 2;
	private static final int MENU_DOWN = 3;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.setupActionBar(this, -1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, MENU_UP, 0, "\u266f");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = menu.add(0, MENU_DOWN, 0, "\u266d");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_UP:
			case MENU_DOWN:
				// Both items share one case, and the item id picks the step: +1 for the sharp
				// item, -1 for the flat one.
				changeAccidental(item.getItemId() == MENU_UP? (byte) 1: (byte) -1);
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
