/*
 * Tab search screen. getAuthority supplies "tabs" to SearchActivityAbstract. A click records the
 * result id in searchHistory, redraws the list, and runs a DownloadTask under a progress dialog
 * titled with the result.
 */
package fr.belrebex.jimi.lib;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class TabSearchActivity extends SearchActivityAbstract {

	@Override
	protected final String getAuthority() {
		return "tabs";
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SearchResult result = (SearchResult)getListView().getItemAtPosition(position);
		searchHistory.add(result.id);
		((ArrayAdapter<SearchResult>)getListAdapter()).notifyDataSetChanged();
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(result.title);
		dialog.show();
		new DownloadTask(this, result, dialog).execute();
	}

}
