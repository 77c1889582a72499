/*
 * Search screen of the lite app: it searches the "chords" source, and any tap on a result opens
 * dialog 6, which this class builds as the about dialog; every other dialog id goes to the parent.
 */
package fr.belrebex.jimi.guitar.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import fr.belrebex.jimi.lib.BaseApplication;

public class SearchActivity extends fr.belrebex.jimi.lib.SearchActivity {

	@Override
	protected String getSearchSource() {
		return "chords";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 6) {
			return BaseApplication.buildAboutDialog(this, new AlertDialog.Builder(this));
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		showDialog(6);
	}

}
