/*
 * Drives the song screens under Robolectric and checks ChordSheet parsing. Song play is started
 * with an intent and polled until its loader finishes. The tests then check its lyrics, chord
 * table, gallery, guitar fingering, menu toggles, export and error dialogs. The song list and the
 * song file browser are checked for listing, renaming, deleting and opening songs. ChordSheet is
 * loaded from temporary files to check how chord lines, inline chords and other lines are parsed,
 * and that a written sheet reloads with the same chords. Menu selection, touches and dialog
 * reading come from ChordScreensTest and NeckAndSoundTest, and settings go through
 * PreferenceStore.
 */
package fr.belrebex.jimi.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.MonthDay;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Song play, song list and song file, and the chord sheet rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {

	/** Starts song play on the given song and waits for the loading thread to hand it over. */
	static SongPlayActivity playSong(Uri uri, String title) throws Exception {
		// The uri goes in as the intent data and the title as EXTRA_TITLE. Both may be null, which
		// is how the last-song test starts play with no song.
		Intent intent = new Intent(BaseApplication.getContext(), SongPlayActivity.class).setData(uri).putExtra("EXTRA_TITLE", title);
		SongPlayActivity activity = Robolectric.buildActivity(SongPlayActivity.class, intent).setup().get();
		// Polls at most 200 times with a 10 ms sleep, so roughly two seconds. If neither exit
		// condition comes true, it returns anyway and the caller's asserts report the failure.
		for (int i = 0; i < 200; i++) {
			// Idling the main looper lets the result posted by the loading thread run on the UI
			// thread before the checks below.
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// && binds tighter than ||, so this reads as (a showing AlertDialog that is not a
			// ProgressDialog) or (lyrics not empty). ProgressDialog is excluded because it extends
			// AlertDialog, and the loading spinner must not end the wait. Error dialogs do end it.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() || ((TextView) activity.findViewById(ViewIds.lyricsView)).length() > 0)
				break;
			Thread.sleep(10);
		}
		return activity;
	}

	static String[] tableChords(Activity activity) {
		// Chord names are returned in table order, each from the chord's toString.
		ChordTable table = (ChordTable) activity.findViewById(ViewIds.chordTable);
		String[] names = new String[table.getChords().length];
		for (int i = 0; i < names.length; i++)
			names[i] = table.getChords()[i].toString();
		return names;
	}

	static ChordSheet sheet(String text) throws Exception {
		// The text is written as UTF-8 to a temporary file and loaded through a file Uri, the same
		// way a song is loaded.
		File file = File.createTempFile("song", ".txt");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		ChordSheet sheet = new ChordSheet("song");
		sheet.load(Uri.fromFile(file));
		return sheet;
	}

	static String chordsOf(ChordSheet sheet) {
		// Each chord is shown as [span] followed by the text it covers. For "C   G" over "Hello
		// world", C covers columns 0 to 4 and G covers the rest, giving "[C]Hell[G]o world".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sheet.getChordCount(); i++)
			sb.append('[').append(sheet.getChordSpan(i)).append(']')
					.append(sheet.getText().subSequence(sheet.getChordStart(i), sheet.getChordEnd(i)));
		return sb.toString();
	}

	@Test
	public void songPlayShowsLyricsChordsAndFingerings() throws Exception {
		SongPlayActivity activity = playSong(ChordsListActivity.getResourceUri(RawIds.builtInSong1), "Amazing Grace");
		TextView lyrics = (TextView) activity.findViewById(ViewIds.lyricsView);
		// In the lyrics view, each chord name is set into the line before the words it covers.
		assertTrue(lyrics.getText().toString().contains(" G Amazing grace,  C how sweet"));
		assertArrayEquals(new String[] {"G", "C", "D"}, tableChords(activity));

		ChordTable table = (ChordTable) activity.findViewById(ViewIds.chordTable);
		// Index 2 of the table {G, C, D} is D. In a fingering, -1 marks a string that is not
		// played, so the first two strings stay out.
		table.setSelectedChordIndex(2);
		GuitarView guitar = (GuitarView) activity.findViewById(ViewIds.guitarView);
		assertArrayEquals(new byte[] {-1, -1, 0, 2, 3, 2}, guitar.getFingering());
		// touching each string's pick area plays the strings of D at their frets; unplayed strings stay silent
		List<GuitarView.StringFret> played = NeckAndSoundTest.recordPlays(guitar);
		// Each of the six strings is touched once at half the view height. Only strings 2 to 5 are
		// recorded, with the frets 0, 2, 3, 2 from the fingering.
		for (int string = 0; string < 6; string++)
			NeckAndSoundTest.touch(activity, guitar, NeckAndSoundTest.stringX(guitar, string), guitar.getHeight() / 2);
		assertEquals(Arrays.asList(new GuitarView.StringFret(2, 0), new GuitarView.StringFret(3, 2),
				new GuitarView.StringFret(4, 3), new GuitarView.StringFret(5, 2)), played);

		// the gallery shows every chord; selecting one moves the fingering and the highlights
		ChordScreensTest.select(activity, ViewIds.menuGalleryMode);
		assertTrue(PreferenceStore.getBoolean(StringIds.prefGalleryMode));
		ChordGallery gallery = (ChordGallery) activity.findViewById(ViewIds.chordGallery);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(View.GONE, table.getVisibility());
		// The gallery holds 9 chords while the table shows the song's 3.
		assertEquals(9, gallery.getAdapter().getCount());
		gallery.setSelection(1);
		// Idling lets the gallery's selection callback run before the fingering is read.
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new byte[] {-1, 3, 2, 0, 1, 0}, guitar.getFingering());
	}

	@Test
	public void songMenuTogglesAreRemembered() throws Exception {
		SongPlayActivity activity = playSong(ChordsListActivity.getResourceUri(RawIds.builtInSong2), null);
		View lyricsScroll = activity.findViewById(ViewIds.lyricsScroll);
		// After one selection the setting reads false and the lyrics scroll is gone.
		ChordScreensTest.select(activity, ViewIds.menuLyrics);
		assertFalse(PreferenceStore.getBoolean(StringIds.prefShowLyrics));
		assertEquals(View.GONE, lyricsScroll.getVisibility());

		TextView lyrics = (TextView) activity.findViewById(ViewIds.lyricsView);
		assertTrue(lyrics.getText().toString().contains(" Am "));
		// With markers on, the text holds " Am ". After the toggle it does not, so the chord names
		// are removed from the shown text itself.
		ChordScreensTest.select(activity, ViewIds.menuChordMarkers);
		assertFalse(PreferenceStore.getBoolean(StringIds.prefChordMarkers));
		assertFalse(lyrics.getText().toString().contains(" Am "));

		ChordScreensTest.select(activity, ViewIds.menuPickArea);
		// The pick-area item is stored as prefLeftHanded, and its checked state follows the
		// setting.
		assertTrue(PreferenceStore.getBoolean(StringIds.prefLeftHanded));
		assertTrue(ChordScreensTest.optionsMenu(activity).findItem(ViewIds.menuPickArea).isChecked());
	}

	@Test
	public void exportWritesTheSongToTheSongsFolder() throws Exception {
		SongPlayActivity activity = playSong(ChordsListActivity.getResourceUri(RawIds.builtInSong4), "Scarborough Fair");
		ChordScreensTest.select(activity, ViewIds.menuExport);
		// The export is named by the title alone, with no extension, and holds the song with
		// inline [chord] marks.
		File exported = new File(ChordSheet.getSongsDir(false), "Scarborough Fair");
		String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("[Am]Are you going to [G]Scarborough [Am]Fair?"));

		// With storage mounted and the setting on, the same export goes to the external songs
		// folder, which differs from the internal one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceStore.setBoolean(StringIds.prefExternalStorage, true);
		ChordScreensTest.select(activity, ViewIds.menuExport);
		assertTrue(new File(ChordSheet.getSongsDir(true), "Scarborough Fair").isFile());
		assertFalse(ChordSheet.getSongsDir(true).equals(ChordSheet.getSongsDir(false)));
	}

	@Test
	public void unreadableOrChordlessSongsGetTheirDialogs() throws Exception {
		// A path that cannot be read ends in the msgIoError dialog. playSong stops waiting as soon
		// as that dialog shows.
		playSong(Uri.fromFile(new File("/nonexistent/song.txt")), "missing");
		assertEquals(BaseApplication.getContext().getString(StringIds.msgIoError), ChordScreensTest.lastDialogMessage());

		File plain = File.createTempFile("plain", ".txt");
		Files.write(plain.toPath(), "Only words here\nand no chords at all\n".getBytes(StandardCharsets.UTF_8));
		playSong(Uri.fromFile(plain), "plain");
		assertEquals(BaseApplication.getContext().getString(StringIds.msgNoChords), ChordScreensTest.lastDialogMessage());
	}

	@Test
	public void songPlayWithoutASongReopensTheLastOne() throws Exception {
		// Deleting data/last_song under the files folder makes a play with no data fall back to
		// the default song.
		new File(BaseApplication.getContext().getFilesDir(), "data/last_song").delete();
		SongPlayActivity first = playSong(null, null);
		assertArrayEquals(new String[] {"C", "G7", "C7", "F"}, tableChords(first)); // the default song

		// Playing builtInSong10 records it, so the next play with no data reopens it: G, D7, C.
		playSong(ChordsListActivity.getResourceUri(RawIds.builtInSong10), null);
		SongPlayActivity again = playSong(null, null);
		assertArrayEquals(new String[] {"G", "D7", "C"}, tableChords(again));
	}

	@Test
	public void songListShowsUserBuiltInAndHolidaySongs() throws Exception {
		// The songs folder is emptied so that only the two songs written below are user songs.
		File dir = ChordSheet.getSongsDir(false);
		for (File f : dir.listFiles())
			f.delete();
		// The files are written in reverse name order, and row 0 still shows "a song", so user
		// songs are sorted by name.
		Files.write(new File(dir, "b song").toPath(), "[C]one [G]two".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "a song").toPath(), "[D]one [A]two".getBytes(StandardCharsets.UTF_8));

		SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
		// holiday songs from December 1 to January 7
		MonthDay today = MonthDay.now();
		// MonthDay ordering starts at January 1, so isBefore(January 8) is true only for January 1
		// to 7. The expected count depends on the clock when the test runs.
		boolean holidays = today.getMonthValue() == 12 || today.isBefore(MonthDay.of(1, 8));
		// The count is 2 user songs, 10 built-in songs, and 10 holiday songs during the holidays.
		// Row 2 is "Amazing Grace", the first built-in song, so user songs come first.
		assertEquals(2 + 10 + (holidays ? 10 : 0), list.getListAdapter().getCount());
		ListView listView = list.getListView();
		assertEquals("a song", ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(android.R.id.text1)).getText());
		assertEquals("Amazing Grace", ((TextView) listView.getAdapter().getView(2, null, listView).findViewById(android.R.id.text1)).getText());

		// rename the first user song
		listView.getAdapter().getView(0, null, listView).findViewById(ViewIds.renameButton).performClick();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename dialog's view is the EditText, and it starts filled with the current name.
		EditText field = (EditText) shadowOf(rename).getView();
		assertEquals("a song", field.getText().toString());
		field.setText("c/song");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("b song", "c\u2215song"), Arrays.asList(sorted(dir.list())));

		// delete the first user song
		listView.getAdapter().getView(0, null, listView).findViewById(ViewIds.deleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("c\u2215song"), Arrays.asList(dir.list()));

		// a row opens song play on its song
		shadowOf(listView).performItemClick(1);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(SongPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(ChordsListActivity.getResourceUri(RawIds.builtInSong1), play.getData());
		assertTrue(list.isFinishing());
	}

	static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void songFileIsLockedInLiteAndRemembersItsFolder() throws Exception {
		SongPlayActivity player = playSong(ChordsListActivity.getResourceUri(RawIds.builtInSong3), null);
		// In the lite app, the song file item only shows the upgrade message and starts no
		// activity.
		ChordScreensTest.select(player, ViewIds.itemSongFile);
		assertEquals(BaseApplication.getContext().getString(StringIds.upgradeMessage), ChordScreensTest.lastDialogMessage());
		assertEquals(null, shadowOf(player).getNextStartedActivity());

		// Once baseAppId is set to the app's own package name, the same item opens
		// SongFileActivity.
		BaseApplication.baseAppId = BaseApplication.getContext().getPackageName();
		File folder = Files.createTempDirectory("songs").toFile();
		File song = new File(folder, "my song.txt");
		Files.write(song.toPath(), "[E]la [A]la".getBytes(StandardCharsets.UTF_8));
		// The browser is opened on the folder held in prefSongDirectory, passed as the intent's
		// data path.
		PreferenceStore.setString(StringIds.prefSongDirectory, folder.getAbsolutePath());
		ChordScreensTest.select(player, ViewIds.itemSongFile);
		Intent browse = shadowOf(player).getNextStartedActivity();
		assertEquals(SongFileActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(folder.getAbsolutePath(), browse.getData().getPath());

		// The setting is cleared before the browser opens, so the last assert shows that picking a
		// file stores its folder again.
		PreferenceStore.setString(StringIds.prefSongDirectory, "");
		SongFileActivity browser = Robolectric.buildActivity(SongFileActivity.class, browse).setup().get();
		// The folder holds one file and the list has two rows, with the song at row 1.
		assertEquals(2, browser.getListAdapter().getCount());
		shadowOf(browser.getListView()).performItemClick(1);
		Intent play = shadowOf(browser).getNextStartedActivity();
		assertEquals(Uri.fromFile(song), play.getData());
		// The title passed on is the file name, extension included.
		assertEquals("my song.txt", play.getStringExtra("EXTRA_TITLE"));
		assertEquals(folder.getAbsolutePath(), PreferenceStore.getString(StringIds.prefSongDirectory));
	}

	@Test
	public void chordSheetReadsChordLinesInlineChordsAndOtherLines() throws Exception {
		ChordSheet overLyrics = sheet("C   G\nHello world\n");
		assertEquals("[C]Hell[G]o world", chordsOf(overLyrics));

		ChordSheet inline = sheet("Some [Am]words and [F]more\n");
		assertEquals("[Am]words and [F]more", chordsOf(inline));
		// The inline brackets are taken out of the text. Each chord covers the text up to the next
		// chord or the end of the line.
		assertEquals("Some words and more", inline.getText().toString());

		ChordSheet alone = sheet("Intro:\nD  A\n\nVerse");
		// "Intro:" and "Verse" carry no chords. The chord line followed by a blank line keeps its
		// chords over blank text.
		assertEquals("[D]  [A]  ", chordsOf(alone));

		ChordSheet other = sheet("Title\n-----------\n| 1 2 3 4 5 |\nthe end");
		assertEquals(0, other.getChordCount());
		// The dash line and the bar line are dropped from the text, and the remaining lines are
		// joined with a space.
		assertEquals("Title the end", other.getText().toString());

		// a web page with no charset in its header is parsed twice, its lyrics kept once
		ChordSheet page = new ChordSheet("page");
		// parseStream is reached by reflection so that the content type can be given as text/html.
		// The markup does not appear in the chords' text.
		ReflectionHelpers.callInstanceMethod(page, "parseStream",
				ReflectionHelpers.ClassParameter.from(java.io.InputStream.class, new ByteArrayInputStream("<html><pre>[C]Hello [G]world</pre></html>".getBytes(StandardCharsets.UTF_8))),
				ReflectionHelpers.ClassParameter.from(String.class, "text/html"));
		assertEquals("[C]Hello [G]world", chordsOf(page));
	}

	@Test
	public void writtenSongsLoadWithTheSameChords() throws Exception {
		// The sheet mixes a chord line over lyrics, inline slash and flat chords, and a lone chord
		// line: five chords in all.
		ChordSheet original = sheet("G        C\nAmazing grace\n[D7/F#]how [Bbm]sweet\nE5\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The sheet is written to memory and reloaded from a file, so the chords must survive the
		// written form.
		original.write(out);
		ChordSheet copy = new ChordSheet("copy");
		File file = File.createTempFile("copy", ".txt");
		Files.write(file.toPath(), out.toByteArray());
		copy.load(Uri.fromFile(file));
		assertEquals(5, copy.getChordCount());
		for (int i = 0; i < 5; i++)
			assertEquals(original.getChordSpan(i), copy.getChordSpan(i));
		// The texts are compared after trim, so only whitespace at the two ends may differ.
		assertEquals(original.getText().toString().trim(), copy.getText().toString().trim());
	}
}
