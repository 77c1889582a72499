/*
 * Robolectric tests that run song searches against a local SongSearchServer, whose URL reaches the
 * app through the songSearchUrl system property set in @Before and cleared in @After. search()
 * starts the search activity from an ACTION_SEARCH intent and polls the main looper until a result
 * list or a new dialog appears. titles, latestMessage and suggestions then read the outcome. The
 * static resultItems of the lib SearchActivity is reset before each test because it carries cached
 * results from one activity to the next.
 */
package fr.belrebex.jimi.guitar.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.main.CommonUtils;
import fr.belrebex.jimi.lib.BaseApplication;
import fr.belrebex.jimi.lib.StringIds;
import songsearch.SongSearchServer;

/** Song search against the stand-in server, its errors and its suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SongSearchTest {

	private SongSearchServer server;

	@Before
	public void startServer() throws Exception {
		server = new SongSearchServer();
		System.setProperty("songSearchUrl", server.url());
		// resultItems is static, so results cached by an earlier test would show up in the next
		// one, and the cached-results check expects to start with none.
		fr.belrebex.jimi.lib.SearchActivity.resultItems = null;
	}

	@After
	public void stopServer() {
		server.stop();
		// Clearing the property keeps later tests in the same JVM from reading the stopped
		// server's URL.
		System.clearProperty("songSearchUrl");
	}

	/** Starts the search activity as Android's search does, and waits for the answer. */
	static SearchActivity search(String typed) throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, typed).putExtra(SearchManager.USER_QUERY, typed);
		// Records the dialog already on record, so answer() can tell a new dialog from one left by
		// an earlier search.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		// Polls at most 300 times, 10 ms apart, so about three seconds, stopping once the list has
		// an adapter or a new non-progress dialog appears. Each round idles the main looper so
		// work posted to it can run.
		for (int i = 0; i < 300 && activity.getListAdapter() == null && answer(before) == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	/** The dialog shown since the given one, other than the search's progress dialog. */
	static AlertDialog answer(AlertDialog before) {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so without this check the search's own progress
		// dialog would count as the answer and stop the polling early.
		return latest == before || latest instanceof ProgressDialog ? null : latest;
	}

	static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(((fr.belrebex.jimi.lib.SongSearch.SearchResult) adapter.getItem(i)).title);
		return titles;
	}

	static String text(int id) {
		return BaseApplication.getContext().getString(id);
	}

	static String latestMessage() {
		// Reads the latest dialog of any kind, even one left by an earlier search in the same
		// test, so callers check it right after the search meant to show it.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The suggestion rows for an empty query, as the search dialog asks: text|extra data. */
	static List<String> suggestions() throws Exception {
		Thread.sleep(200); // queries are saved on a background thread
		Uri uri = Uri.parse("content://" + text(StringIds.suggestionAuthority) + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// The selection " ?" with an empty argument asks for the empty-query rows. Column 1 gives
		// the shown text, and the extra-data column tells the cache and clear rows from plain
		// queries.
		Cursor cursor = BaseApplication.getContext().getContentResolver().query(uri, null, " ?", new String[] {""}, null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext())
			rows.add(cursor.getString(1) + "|" + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
		return rows;
	}

	@Test
	public void aQueryListsTheMatchingSongs() throws Exception {
		// Leading, trailing and repeated spaces, capitals and the accent are all expected to match
		// the plain "Stephen Foster - " prefix of the titles.
		SearchActivity activity = search("  Stéphen   FOSTER ");
		List<String> titles = titles(activity.getListAdapter());
		assertEquals(3, titles.size());
		for (String title : titles)
			assertTrue(title, title.startsWith("Stephen Foster - "));

		// Lite: a result opens the upgrade dialog
		shadowOf(activity.getListView()).performItemClick(0);
		assertEquals(text(StringIds.upgradeMessage), latestMessage());
	}

	@Test
	public void searchSignatureKeepsEveryHexDigitAndKeyByte() throws Exception {
		// the request's hash is the whole MD5 in hex, with the leading zero of each byte
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtils.hashHex(""));
		// the stream form of the XOR cipher rolls through the key as xorString does
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ISO-8859-1 maps every char below 256 to one byte and back, so the stream bytes and the
		// xorString result compare exactly.
		CommonUtils.xorEncryptStream(out, "key").write("message".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(CommonUtils.xorString("message", "key"), new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void noMatchBlankQueryAndServerDownGetTheirDialogs() throws Exception {
		// Each case reads the latest dialog right after its own search, so one search's dialog
		// never answers for another.
		search("zzz unknown tune");
		assertEquals(text(StringIds.noResultsMessage), latestMessage());

		search("   ");
		// A blank query is told apart by the dialog's title, not its message.
		assertEquals(text(StringIds.queryDialogTitle), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		// With the server stopped mid-test, the next search's request fails and the network error
		// dialog shows.
		server.stop();
		search("amazing grace");
		assertEquals(text(StringIds.networkErrorMessage), latestMessage());
	}

	@Test
	public void historySuggestionsOfferCachedResultsAndClearing() throws Exception {
		search("silent night");
		// One search yields three rows in this order: cached results marked cache, the query
		// itself with null extra data, and clear history marked clear.
		assertEquals(java.util.Arrays.asList(
				text(StringIds.cachedResultsLabel) + "|cache",
				"silent night|null",
				text(StringIds.clearHistoryLabel) + "|clear"), suggestions());

		// the cached results row shows the last results again
		SearchActivity cached = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, "cache")).setup().get();
		// Built with the cache extra rather than a search intent, the activity lists the single
		// result saved from the last search.
		assertEquals(java.util.Arrays.asList("Franz Gruber - Silent Night"), titles(cached.getListAdapter()));

		// the clear row asks, then clears the history and the cached results
		SearchActivity clear = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, "clear")).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(StringIds.clearHistoryLabel), String.valueOf(shadowOf(dialog).getTitle()));
		// The positive button confirms; idling the looper then runs what the click posted before
		// the checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming clears the shared static result list as well as the saved queries, and the
		// clear screen then finishes itself.
		assertNull(fr.belrebex.jimi.lib.SearchActivity.resultItems);
		assertTrue(suggestions().isEmpty());
		assertTrue(clear.isFinishing());
	}
}
