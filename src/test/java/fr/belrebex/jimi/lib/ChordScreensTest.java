/*
 * Robolectric tests of the chord screens: chord play, the all-chords keyboards, the chord lists
 * and the custom chords. Helpers build screens through setup(), walk the view tree for
 * ChordButtons, prepare options menus as Android does, and read the saved custom chords file.
 * Locked features in Lite show the upgrade dialog and change nothing. Setting
 * BaseApplication.baseAppId opens that gate, and @Before deletes the custom chords file so each
 * test starts from the default chords.
 */
package fr.belrebex.jimi.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Chord play, all chords, chord lists and custom chords. */
@RunWith(RobolectricTestRunner.class)
public class ChordScreensTest {

	static <T extends Activity> T start(Class<T> screen) {
		// setup() runs create, start, postCreate, resume and visible, so the returned screen is
		// fully shown.
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** The message of the last dialog shown. */
	static String lastDialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must still be showing, so a dismissed one cannot answer for a new one.
		assertTrue(dialog.isShowing());
		// The shadow is cast to ShadowAlertDialog, so the latest dialog must be an AlertDialog or
		// the cast throws.
		return String.valueOf(((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage());
	}

	static String text(int id) {
		return BaseApplication.getContext().getString(id);
	}

	static List<ChordButton> chordButtons(View view) {
		// Walks depth-first in child order, so button indexes in the tests follow the order of the
		// layout.
		List<ChordButton> found = new ArrayList<ChordButton>();
		if (view instanceof ChordButton)
			found.add((ChordButton) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(chordButtons(((ViewGroup) view).getChildAt(i)));
		return found;
	}

	/** The options menu as the activity builds and prepares it before showing it. */
	static Menu optionsMenu(Activity activity) {
		// Calls onCreateOptionsMenu then onPrepareOptionsMenu, the order Android uses, so items
		// that preparing hides or toggles are in their shown state.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Selects an item of the prepared options menu. */
	static boolean select(Activity activity, int itemId) {
		// Each call builds and prepares a new menu, so the selected item reflects the current
		// preferences.
		return activity.onOptionsItemSelected(optionsMenu(activity).findItem(itemId));
	}

	static String customChordsFile() throws Exception {
		File file = new File(CustomChordsActivity.getChordsFileUri().getPath());
		// trim drops surrounding whitespace, so the checks compare only the space-separated chord
		// names.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void chordPlayShowsFingeringsPlaysAndLinks() {
		ChordPlayActivity activity = start(ChordPlayActivity.class);
		// Button 1 is the second chord of the default list, G, and clicking it loads G's fingering
		// into the guitar view.
		chordButtons(activity.chordTable).get(1).performClick();
		assertEquals("G", activity.chordTable.getChords()[1].toString());
		assertArrayEquals(new byte[] {3, 2, 0, 0, 0, 3}, activity.guitarView.getFingering());

		// the pick area plays the touched string at its fret
		List<GuitarView.StringFret> played = NeckAndSoundTest.recordPlays(activity.guitarView);
		// Touches the x of string 0 halfway down the view; with G selected that string is at fret
		// 3, so exactly one play of string 0 at fret 3 is recorded.
		NeckAndSoundTest.touch(activity, activity.guitarView, NeckAndSoundTest.stringX(activity.guitarView, 0), activity.guitarView.getHeight() / 2);
		assertEquals(1, played.size());
		assertEquals(0, played.get(0).string);
		assertEquals(3, played.get(0).fret);

		// Selecting the fretboard item flips the preference each time, starting from true.
		assertTrue(PreferenceStore.getBoolean(StringIds.prefShowFretboard));
		select(activity, ViewIds.menuFretboard);
		assertFalse(PreferenceStore.getBoolean(StringIds.prefShowFretboard));
		select(activity, ViewIds.menuFretboard);
		assertTrue(PreferenceStore.getBoolean(StringIds.prefShowFretboard));

		// Each menu click starts one intent, and getNextStartedActivity reads them in order.
		shadowOf(activity).clickMenuItem(ViewIds.menuChordsList);
		assertEquals(ChordsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(ViewIds.menuCustomChords);
		assertEquals(CustomChordsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void allChordsKeyboardGivesFingeringsAndLocksHighRoots() {
		// With the all-chords list chosen, chord play forwards at start to AllChordPlayActivity,
		// which the test then builds from that forwarded intent.
		PreferenceStore.setString(StringIds.prefChordList, ChordsListActivity.allChordsUri.toString());
		ChordPlayActivity chordPlay = start(ChordPlayActivity.class);
		Intent next = shadowOf(chordPlay).getNextStartedActivity();
		assertEquals(AllChordPlayActivity.class.getName(), next.getComponent().getClassName());

		AllChordPlayActivity activity = Robolectric.buildActivity(AllChordPlayActivity.class, next).setup().get();
		List<ChordButton> buttons = chordButtons(activity.findViewById(android.R.id.content));
		// 12 root keys come first, then 24 chord-type keys, one per entry of
		// ChordRulesTest.KEYBOARD_FLAGS; a type key sits at 12 plus its position.
		assertEquals(12 + 24, buttons.size());
		// Root keys follow the keyboard layout, not pitch order: index 5 gives D here and index 7
		// gives E.
		buttons.get(5).performClick(); // D
		buttons.get(12 + 1).performClick(); // minor
		assertArrayEquals(new byte[] {-1, -1, 0, 2, 3, 1}, activity.guitarView.getFingering());

		// E has pitch class 4: the Lite edition shows the upgrade dialog and keeps D
		buttons.get(7).performClick();
		assertEquals(text(StringIds.upgradeMessage), lastDialogMessage());
		// The unchanged fingering shows that the locked click changed nothing, not only that a
		// dialog opened.
		assertArrayEquals(new byte[] {-1, -1, 0, 2, 3, 1}, activity.guitarView.getFingering());
	}

	@Test
	public void editKeyboardRespellsBlackKeys() {
		AllChordEditActivity activity = Robolectric.buildActivity(AllChordEditActivity.class,
				new Intent().putExtra("CHORD", "A#m")).setup().get();
		List<ChordButton> buttons = chordButtons(activity.findViewById(android.R.id.content));
		assertEquals("A\u266f", buttons.get(1).getChord().toString());
		assertTrue(buttons.get(1).isChecked());

		shadowOf(activity).clickMenuItem(3); // flat
		assertEquals("B\u266d", buttons.get(1).getChord().toString());
		assertEquals("Bbm", shadowOf(activity).getResultIntent().getStringExtra("CHORD").replace('\u266d', 'b'));
	}

	@Test
	public void chordListsStoreTheChoiceAndLockTheOthers() {
		ChordsListActivity lists = start(ChordsListActivity.class);
		ListView listView = lists.getListView();
		// Rows sit at list number plus one: row 2 is list 1, row 3 list 2 and row 8 list 7.
		assertEquals(16, listView.getAdapter().getCount());

		shadowOf(listView).performItemClick(3); // list 2 is locked in Lite
		assertEquals(text(StringIds.upgradeMessage), lastDialogMessage());
		// A locked choice leaves the list open; a free choice finishes it.
		assertFalse(lists.isFinishing());

		shadowOf(listView).performItemClick(2); // list 1 is free
		assertTrue(lists.isFinishing());
		ChordPlayActivity chordPlay = start(ChordPlayActivity.class);
		// The choice is stored, so the next chord play screen loads list 1's five chords.
		assertEquals("[C, G, D, Em, Am]", java.util.Arrays.toString(chordPlay.chordTable.getChords()));

		// Key of C (list 7, free): its seventh-degree chord is half-diminished, fingered on notes of the key only
		shadowOf(start(ChordsListActivity.class).getListView()).performItemClick(8);
		chordPlay = start(ChordPlayActivity.class);
		ChordSymbol seventh = chordPlay.chordTable.getChords()[6];
		assertEquals("Bm7b5", seventh.format(true));
		// Format and parse also agree on the flags of this chord.
		assertEquals(seventh.flags, new ChordSymbol(seventh.format(true)).flags);
		chordButtons(chordPlay.chordTable).get(6).performClick();
		byte[] frets = chordPlay.guitarView.getFingering();
		// the notes of C major are the white keys
		for (int string = 0; string < 6; string++)
			assertTrue(frets[string] < 0 || new Pitch((byte) (ChordFingering.standardTuning[string] + frets[string])).isWhiteKey());
	}

	@Before
	public void noCustomChordsYet() {
		// Without the file, CustomChordsActivity starts from its eight default chords, which both
		// custom-chord tests expect.
		new File(CustomChordsActivity.getChordsFileUri().getPath()).delete();
	}

	@Test
	public void customChordsAreShownAndLockedInLite() throws Exception {
		CustomChordsActivity activity = start(CustomChordsActivity.class);
		assertEquals(8, activity.chordTable.getChords().length);
		// Starting the screen writes the defaults to the file, so table and file hold the same
		// eight chords.
		assertEquals("Bm F#7 A E7 G D Em A7", customChordsFile());
		shadowOf(activity).clickMenuItem(ViewIds.deleteChord);
		assertEquals(text(StringIds.upgradeMessage), lastDialogMessage());
		assertEquals("Bm F#7 A E7 G D Em A7", customChordsFile());
	}

	@Test
	public void customChordsAreRewrittenWithTheGateOpen() throws Exception {
		// baseAppId set to the running package opens the gate Lite keeps closed, so the edits
		// below are saved.
		BaseApplication.baseAppId = BaseApplication.getContext().getPackageName();
		CustomChordsActivity activity = start(CustomChordsActivity.class);

		shadowOf(activity).clickMenuItem(ViewIds.deleteChord); // Bm, the selected chord
		// Names are saved with the ♯ sign; replacing it with # lets the expected text stay plain
		// ASCII.
		assertEquals("F#7 A E7 G D Em A7", customChordsFile().replace('\u266f', '#'));

		shadowOf(activity).clickMenuItem(ViewIds.newChord);
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AllChordEditActivity.class.getName(), edit.getComponent().getClassName());
		// The result comes back as RESULT_CANCELED, yet the chord is still appended, so the screen
		// acts on the CHORD extra whatever the result code.
		shadowOf(activity).receiveResult(edit, Activity.RESULT_CANCELED, new Intent().putExtra("CHORD", "Cmaj7"));
		assertEquals("F#7 A E7 G D Em A7 Cmaj7", customChordsFile().replace('\u266f', '#'));

		// Edit opens on the selected chord, the Cmaj7 just added, and its result replaces that
		// chord in place.
		shadowOf(activity).clickMenuItem(ViewIds.editChord);
		edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("Cmaj7", edit.getStringExtra("CHORD"));
		shadowOf(activity).receiveResult(edit, Activity.RESULT_CANCELED, new Intent().putExtra("CHORD", "C6"));
		assertEquals("F#7 A E7 G D Em A7 C6", customChordsFile().replace('\u266f', '#'));

		activity.chordTable.setSelectedChordIndex(0);
		// Move takes the selected F#7 at index 0 and puts it at the clicked index 2, so A and E7
		// shift one place left.
		shadowOf(activity).clickMenuItem(ViewIds.moveChord);
		chordButtons(activity.chordTable).get(2).performClick();
		assertEquals("A E7 F#7 G D Em A7 C6", customChordsFile().replace('\u266f', '#'));
	}
}
