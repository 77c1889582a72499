/*
 * Runs a song search off the main thread and shows the hits as a list. onNewIntent routes each
 * incoming intent: a search intent with text goes to startSearch, a blank one opens the query
 * dialog, and view intents from suggestion rows either ask to clear history or show the cached
 * results again. startSearch normalizes the query, shows a progress dialog and starts a
 * SearchThread, which saves the query as a recent suggestion, calls SongSearch with the subclass's
 * getSearchSource and always posts a Message to ResultHandler. On the main thread the handler
 * dismisses the progress dialog and then lists the results or opens a dialog for an error or an
 * empty result. The static resultItems and viewedIds outlive each instance and are read by
 * SuggestionProvider and by the list rows.
 */
package fr.belrebex.jimi.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import fr.belrebex.jimi.lib.SongSearch.SearchResult;
import fr.belrebex.lib.AndroidUtils;
import fr.belrebex.lib.CrashReporter;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

public abstract class SearchActivity extends ListActivity {
	/**
	 * Created in onCreate and reused as the body of dialog 2, whose OK button starts a search with
	 * its text.
	 */
	private EditText queryInput;
	/**
	 * Set by ResultHandler just before showDialog(3) and copied into that dialog by
	 * onPrepareDialog; SearchThread resets it to null at the start of each run.
	 */
	private String errorMessage;
	/**
	 * Created by the first search and reused for later ones, with only its message changed.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created once inside startSearch on the main thread, so handleMessage also runs on the main
	 * thread.
	 */
	private Handler resultHandler;
	/**
	 * Holds the last non-empty result list shown. SuggestionProvider offers a cached-results row
	 * while it is non-empty, and clearSearchHistory resets it to null.
	 */
	public static SearchResult[] resultItems;
	private static final SearchResult[] defaultItems = {
			new SearchResult("Beatles - Blackbird", "1"),
			new SearchResult("Dire Straits - Sultans of Swing",	"2"),
			new SearchResult("Eric Clapton - Layla", "3"),
			new SearchResult("Led Zeppelin - Stairway to Heaven", "4"),
			new SearchResult("Metallica - Nothing Else Matters", "5"),
			new SearchResult("Pink Floyd - Wish You Were Here",	"6"),
			new SearchResult("Santana - Europa", "7"),
			new SearchResult("Van Halen - Eruption", "8"),
			new SearchResult("", "") };
	/**
	 * Holds the normalized text of the most recent search started.
	 */
	private String lastQuery;
	
	/**
	 * Clears the saved query history, the viewed links and the cached results together. The next
	 * suggestion query then shows no history rows, no clear row and no cached row.
	 */
	private void clearSearchHistory() {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				this, SuggestionProvider.getAuthority(),
				SuggestionProvider.DATABASE_MODE_QUERIES);
		suggestions.clearHistory();
		viewedIds.clear();
		resultItems = null;
	}
	
	/**
	 * Message.getData creates an empty Bundle when none was set, so a successful search's message
	 * has no EXCEPTION entry. This then returns null, and the handler takes the result path.
	 */
	private static Exception getExceptionFrom(Message message) {
		Bundle bundle = message.getData();
		if (bundle == null) return null;
		return (Exception) bundle.getSerializable("EXCEPTION");
	}
	
	/**
	 * Trims, collapses runs of spaces and lowercases the text, then splits each accented letter
	 * into its base letter plus a combining mark and deletes every non-ASCII char. For example, "
	 * Café   Noir " becomes "cafe noir". Letters with no ASCII base are dropped entirely, so a
	 * query made only of such letters ends up empty; null stays null.
	 */
	private static String normalizeQuery(String query) {
		if (query == null) return null;
		return Normalizer.normalize(query.trim().replaceAll(" +", " ").toLowerCase(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}
	
	/**
	 * Supplies the source handed to SongSearch.search; it is called on the SearchThread, not on
	 * the main thread.
	 */
	protected abstract String  getSearchSource();
	
	/**
	 * The handler is created before the thread starts because SearchThread's finally block sends
	 * through it. The progress dialog shows the normalized query, not the raw text.
	 */
	private void startSearch(String query) {
		query = normalizeQuery(query);
		this.lastQuery = query;
		if (progressDialog == null) progressDialog = ProgressDialog.show(this,
				getString(StringIds.progressTitle), query);
		else {
			progressDialog.setMessage(query);
			progressDialog.show();
		}
		if (resultHandler == null) resultHandler = new ResultHandler(this);
		(new SearchThread(query)).start();
	}
	
	/**
	 * Uses the same EXCEPTION key that getExceptionFrom reads. If the two keys differed, every
	 * failure would fall through to showResults(null) and dialog 4 instead of dialog 3.
	 */
	private static void attachException(Exception exception, Message message) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("EXCEPTION", exception);
		message.setData(bundle);
	}
	
	/**
	 * A null array opens dialog 4 and an empty one opens dialog 5, and both end the activity on
	 * OK. Only a non-empty list replaces the adapter and becomes the cached resultItems.
	 */
	private void showResults(SearchResult[] results) {
		if (results == null) showDialog(4);
		else if (results.length == 0) showDialog(5);
		else {
			ListAdapter adapter = new ArrayAdapter(this,
					android.R.layout.simple_list_item_1, results) {
				// Lets ArrayAdapter build the row, then replaces its text with the title. Rows
				// whose link is in viewedIds are shaded dark gray and the rest black; on SDK
				// levels from VANILLA_ICE_CREAM up, the text also takes a system neutral color.
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView result = (TextView) super.getView(position, convertView, parent);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
						result.setTextColor(getResources().getColor(android.R.color.system_neutral1_100));
					}
					SearchResult searchResult = (SearchResult) getItem(position);
					result.setText(searchResult.title);
					if (viewedIds.contains(searchResult.link)) 
						result.setBackgroundColor(Color.DKGRAY);
					else result.setBackgroundColor(Color.BLACK);
					return result;
				}
			};
			setListAdapter(adapter);
			resultItems = results;
		}
	}
	
	/**
	 * queryInput must exist before onNewIntent runs, since a blank search intent there opens
	 * dialog 2, which embeds it. Passing the launch intent through onNewIntent handles it exactly
	 * like a later one.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.queryInput = new EditText(this);
		
		onNewIntent(getIntent());
		AndroidUtils.setupActionBar(this, -1);
	}
	
	/**
	 * Builds each numbered dialog once, and onPrepareDialog fills in the changing content of
	 * dialogs 2 and 3 later. Id 1 confirms clearing history, 2 asks for a query, 3 shows
	 * errorMessage, 4 a fixed search error and 5 the no-results notice.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case 1:
				builder.setTitle(StringIds.clearHistoryLabel);
				builder.setNegativeButton(StringIds.cancelLabel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Ends the activity only when no results are listed, for example when it
						// was opened from the clear suggestion row without showing a list.
						if (getListAdapter() == null || getListAdapter().getCount() == 0)
							finish(); // quitte Activity si on vide une liste vide par une suggestion raté
					}
				});
				builder.setPositiveButton(StringIds.okLabel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearSearchHistory();
						if (getListAdapter() == null || getListAdapter().getCount() == 0)
							finish(); // quitte Activity si on vide une liste vide par une suggestion raté
					}
				});
				return builder.create();
			case 2: // LE dialog est créé dans onCreateDialog et devant être réutilisable, on ne le prépare donc pas encore ici
				builder.setView(queryInput);
				builder.setTitle(StringIds.queryDialogTitle);
				builder.setPositiveButton(StringIds.okLabel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Sends the typed text through the same normalize-and-search path as a
						// search intent.
						startSearch(queryInput.getText().toString());
					}
				});
				builder.setNegativeButton(StringIds.cancelLabel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				return builder.create();
			case 3: // le dialog est créé dans onCreateDialog et réutilisable, on ne le prépare donc pas encore ici
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(StringIds.errorTitle);
				// Starts with an empty message, which onPrepareDialog replaces with errorMessage
				// each time the dialog is shown.
				builder.setMessage("");
				builder.setNeutralButton(StringIds.okLabel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				return builder.create();
			case 4:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(StringIds.errorTitle);
				builder.setMessage(StringIds.searchErrorMessage);
				builder.setNeutralButton(StringIds.okLabel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				return builder.create();
			case 5:
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(getString(StringIds.noResultsMessage));
				builder.setNeutralButton(android.R.string.ok, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				return builder.create();
		}
		return super.onCreateDialog(id);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// onOptionsItemSelected handles the items of this menu, along with the home button.
		this.getMenuInflater().inflate(MenuIds.search, menu);
		return true;
	}
	
	/**
	 * setIntent comes first because onPrepareDialog reads the query for dialog 2 from getIntent. A
	 * search intent starts a search with its QUERY extra only when USER_QUERY holds non-blank
	 * text. View intents tagged "clear" or "cache" come from SuggestionProvider's extra rows. Any
	 * other intent, including a plain launch, shows resultItems again, so with no earlier results
	 * it ends on dialog 4.
	 */
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) { // lancement si l'intent vient d'une recherche
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (intent.getExtras().get(SearchManager.USER_QUERY) == null ||
					intent.getExtras().get(SearchManager.USER_QUERY).toString().trim().length() == 0)
				// requête vide : on demande la saisie
				showDialog(2);
			else startSearch(query);
		} else if (Intent.ACTION_VIEW.equals(action) &&
				"clear".equals(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY)))
			showDialog(1); // lancement si l'iintent vient du répertoire (résultat pseudo "clear" ajouté manuellement)
		else if (Intent.ACTION_VIEW.equals(action) &&
				"cache".equals(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY)))
			showResults(resultItems);
		else showResults(resultItems);
	}
	
	/**
	 * Home closes the activity, the search item opens the search UI through onSearchRequested, and
	 * the clear item asks for confirmation with dialog 1.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		if (itemId == ViewIds.searchMenuItem) {
			onSearchRequested();
			return true;
		}
		if (itemId == ViewIds.clearMenuItem) {
			showDialog(1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs on every showDialog call, unlike onCreateDialog. Dialog 2 is refilled with the current
	 * intent's QUERY extra, and dialog 3 gets the latest errorMessage.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				queryInput.setText(getIntent().getStringExtra(SearchManager.QUERY));
				break;
			case 3:
				if (errorMessage == null) ((AlertDialog)dialog).setMessage("");
				else ((AlertDialog)dialog).setMessage(errorMessage);
		}
	}
	
	/**
	 * Static and holding only a weak reference, so a message that arrives after the activity is
	 * gone or finishing is dropped instead of touching its dialogs.
	 */
	private static class ResultHandler extends Handler {
		private final WeakReference activityRef;
		
		public void handleMessage(Message message) {
			SearchActivity activity = (SearchActivity) this.activityRef.get();
			if (activity == null || activity.isFinishing()) return;
			// The progress dialog is dismissed before any outcome, so it never stays over the
			// result list or a dialog.
			activity.progressDialog.dismiss();
			Exception exception = getExceptionFrom(message);
			// With no exception the result array goes to showResults, where a null obj means
			// dialog 4. The four socket and host exceptions below count as network trouble: only
			// their text is logged and the network message is shown. Any other exception is logged
			// in full and shown with the search error message, and both error paths reuse dialog
			// 3.
			if (exception == null) {
				activity.showResults((SearchResult[]) message.obj);
			} else if ((exception instanceof ConnectException) ||
					(exception instanceof SocketException) ||
					(exception instanceof SocketTimeoutException) ||
					(exception instanceof UnknownHostException)) {
				CrashReporter.logMessage(exception.toString());
				activity.errorMessage = activity.getString(StringIds.networkErrorMessage);
				activity.showDialog(3);
			} else {
				CrashReporter.logException(exception);
				activity.errorMessage = activity.getString(StringIds.searchErrorMessage);
				activity.showDialog(3);
			}
		}

		private ResultHandler(SearchActivity parentActivity) {
			this.activityRef = new WeakReference(parentActivity);		
		}
	}

	/**
	 * Holds the links of results already seen; rows with these links are shaded in the list, and
	 * clearSearchHistory empties the set. Being static, it lasts as long as the class stays
	 * loaded.
	 */
	public static final Set viewedIds = new HashSet();

	/**
	 * As an inner class, it holds the activity and reaches errorMessage, resultHandler and
	 * getSearchSource directly.
	 */
	private class SearchThread extends Thread {
		private String query;

		/**
		 * Saves the query to history before searching, so a failed search is still suggested
		 * later. Any Exception, runtime ones included, is attached to the message. The finally
		 * block sends the message even when the search throws, so the progress dialog is
		 * dismissed.
		 */
		public void run() {
			errorMessage = null;
			Message message = new Message();
			try {
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						SearchActivity.this,
						SuggestionProvider.getAuthority(),
						SuggestionProvider.DATABASE_MODE_QUERIES);
				suggestions.saveRecentQuery(query, null);
				message.obj = SongSearch.create().search(query, getSearchSource());
			} catch (Exception exception) {
				attachException(exception, message);
			} finally {
				resultHandler.sendMessage(message);
			}
		}

		private SearchThread(String query) {
			this.query = query;
		}
	}
}
