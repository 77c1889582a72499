/*
 * Extends the recent-queries suggestion provider and wraps its history list with two extra rows.
 * query reads the stored history from the superclass and copies it into a MatrixCursor. It adds a
 * leading cached-results row while SearchActivity.resultItems is non-empty and a trailing
 * clear-history row when any history exists. Those two rows carry ACTION_VIEW with the extra data
 * "cache" or "clear", which SearchActivity.onNewIntent dispatches on.
 */
package fr.belrebex.jimi.lib;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import fr.belrebex.jimi.lib.SongSearch.SearchResult;

public abstract class SuggestionProvider extends SearchRecentSuggestionsProvider {

	/**
	 * Column order matters: each addRow array below lists its seven values in this order, and
	 * MatrixCursor rejects rows of any other length.
	 */
	private static final String[] columnNames = { BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_FORMAT,
			SearchManager.SUGGEST_COLUMN_QUERY,
			SearchManager.SUGGEST_COLUMN_ICON_1,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };

	/**
	 * Reads the authority from a string resource; SearchActivity passes this value when saving and
	 * clearing recent queries.
	 */
	public static String getAuthority() {
		return BaseApplication.getContext().getResources().getString(StringIds.suggestionAuthority);
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
		MatrixCursor suggestions = new MatrixCursor(columnNames);
		// Row ids count up across all rows. With cached results and three history entries, the
		// cache row is 0, history rows are 1 to 3 and the clear row is 4; without cached results,
		// history starts at 0.
		int i = 0;
		SearchResult[] results = SearchActivity.resultItems;
		if (results != null && results.length > 0) {
			suggestions.addRow(
					new Object[]{
							0,	getContext().getResources().getString(StringIds.cachedResultsLabel),
							null, null, DrawableIds.cacheIcon,
							Intent.ACTION_VIEW, "cache"
					});
			i = 1;
		}
		// History rows keep only their text, format and query, with no intent action or extra
		// data, so they never match onNewIntent's "clear" or "cache" branches.
		while (cursor.moveToNext()) {
			suggestions.addRow(
					new Object[]{
							i,
							cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
							cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT)),
							cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)),
							DrawableIds.historyIcon, null, null
					});
			i++;
		}
		// The clear row appears only when history exists, so after clearSearchHistory it
		// disappears along with the history rows.
		if (cursor.getCount() > 0) {
			suggestions.addRow(
					new Object[]{
							i,
							getContext().getResources().getString(StringIds.clearHistoryLabel),
							null, null, DrawableIds.clearIcon,
							Intent.ACTION_VIEW, "clear"
					});
		}
		// The superclass cursor is closed once its rows are copied, since only the MatrixCursor is
		// returned.
		cursor.close();
		return suggestions;
	}
}
