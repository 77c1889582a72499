/*
 * Drives the guitar screens under Robolectric and checks what they play and show: which sample and
 * rate a note gets, how neck touches map to strings and frets, what menu items and preferences do
 * to the neck, the tuner, skin switching, transposition, mode switching and banner layout. Helpers
 * read and clear the shadow sound pool's recorded plays by reflection, turn rates into semitones,
 * capture play callbacks and build touches that reach views through the activity like real ones.
 * GuitarSkin.transpose is static, so it is reset after each test.
 */
package fr.belrebex.jimi.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fr.belrebex.lib.AndroidUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Free play, tuner, skins, transposition and mode switch. */
@RunWith(RobolectricTestRunner.class)
public class NeckAndSoundTest {

	/**
	 * transpose is static and outlives activities; without this reset one test's shift would move
	 * every note that later tests play.
	 */
	@After
	public void noTransposition() {
		GuitarSkin.transpose = 0;
	}

	/** Rates of the samples the skin's sound pool played since the last call. */
	static List<Float> playedRates() {
		// soundPool and the shadow's playedSounds are private, hence the reflection; the shadow
		// keeps one Playback per play call.
		SoundPool pool = ReflectionHelpers.getField(GuitarSkin.getInstance(), "soundPool");
		ShadowSoundPool shadow = shadowOf(pool);
		List<ShadowSoundPool.Playback> playbacks = ReflectionHelpers.getField(shadow, "playedSounds");
		List<Float> rates = new ArrayList<Float>();
		for (ShadowSoundPool.Playback playback : playbacks)
			rates.add(playback.rate);
		// Clearing makes each call return only the plays since the previous one, so tests call it
		// once first to drop what setup played.
		shadow.clearPlayed();
		return rates;
	}

	/**
	 * Turns a playback rate into a pitch shift of 12·log2(rate) semitones, rounded to three
	 * decimals so float noise compares equal: a rate of about 1.1225 gives 2.0 and about 0.8909
	 * gives -2.0.
	 */
	static float semitones(float rate) {
		return Math.round(12 * Math.log(rate) / Math.log(2) * 1000) / 1000f;
	}

	/**
	 * Installs a listener that appends every played string and fret to the returned list, which
	 * then fills as later touches play.
	 */
	static List<GuitarView.StringFret> recordPlays(GuitarView view) {
		final List<GuitarView.StringFret> played = new ArrayList<GuitarView.StringFret>();
		view.setOnPlayListener(new GuitarView.OnPlayListener() {
			public boolean onPlay(GuitarView v, GuitarView.StringFret stringFret) {
				played.add(stringFret);
				return false;
			}
		});
		return played;
	}

	/** Touches the view at its own (x, y), sent through the activity as Android hands a touch to the window. */
	static void touch(Activity activity, View view, float x, float y) {
		touch(activity, view, MotionEvent.ACTION_DOWN, x, y);
	}

	/** Sends the action with one finger at each of the view's own (x, y) pairs. */
	static void touch(Activity activity, View view, int action, float... xy) {
		// Points come in the view's own coordinates; adding the view's window position gives the
		// coordinates dispatchTouchEvent expects, and shift then corrects y.
		int[] at = new int[2], content = new int[2];
		view.getLocationInWindow(at);
		// the app takes its content to start below the status bar and action bar (AndroidUtils.getActionBarHeight);
		// Robolectric's window has no status bar, so its content starts higher by that bar
		activity.findViewById(android.R.id.content).getLocationOnScreen(content);
		float shift = content[1] - AndroidUtils.getActionBarHeight(activity);
		// Each (x, y) pair becomes one finger whose pointer id is its index; an odd trailing value
		// is dropped by the division.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + xy[2 * i];
			coords[i].y = at[1] + xy[2 * i + 1] + shift;
		}
		// Dispatching through the activity lets the window route the event to the view under the
		// point, as it does with a real touch.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, fingers.length, fingers, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** x of a string on the neck: the low E string (0) runs along the right edge. */
	static float stringX(GuitarView guitar, int string) {
		// Each string takes a sixth of the width and sits in the middle of it: on a 600-pixel view
		// string 0 is at 550 and string 5 at 50.
		return (5.5f - string) * guitar.getWidth() / 6;
	}

	@Test
	public void skinPlaysTheNearestSampleAtTheRightRate() throws Exception {
		Robolectric.buildActivity(ChordPlayActivity.class).setup();
		assertArrayEquals(new int[] {40, 45, 50, 55, 59, 64}, (int[]) ReflectionHelpers.getField(GuitarSkin.getInstance(), "notes"));
		playedRates();
		GuitarSkin.getInstance().playNote(0, 0); // E2 is sampled
		GuitarSkin.getInstance().playNote(0, 3); // G2: 45 is nearer than 40
		GuitarSkin.getInstance().playNote(1, 2); // B2: 45 is nearer than 50
		GuitarSkin.getInstance().playNote(3, 2); // A3 lies halfway: the lower sample, 55
		GuitarSkin.getInstance().playNote(5, 7); // B4 lies past the last sample, 64
		// The played notes are 40, 43, 47, 57 and 71, so against the samples chosen (40, 45, 45,
		// 55, 64) the offsets are 0, -2, +2, +2 and +7 semitones.
		List<Float> rates = playedRates();
		assertEquals(5, rates.size());
		assertEquals(0f, semitones(rates.get(0)), 0);
		assertEquals(-2f, semitones(rates.get(1)), 0);
		assertEquals(2f, semitones(rates.get(2)), 0);
		assertEquals(2f, semitones(rates.get(3)), 0);
		assertEquals(7f, semitones(rates.get(4)), 0);

		// an external skin's samples are ordered by note, whatever the order its folder lists them in
		File sound = new File(Files.createTempDirectory("skin").toFile(), "sound");
		sound.mkdirs();
		// Numeric order is what is checked: sorted as text, the names would come out as 100, 40,
		// 52, 64, 9.
		for (String name : new String[] {"64.wav", "100.wav", "40.wav", "9.wav", "52.wav"})
			new File(sound, name).createNewFile();
		PreferenceStore.setString(StringIds.prefSkinName, sound.getParent());
		GuitarSkin.reload();
		assertArrayEquals(new int[] {9, 40, 52, 64, 100}, (int[]) ReflectionHelpers.getField(GuitarSkin.getInstance(), "notes"));
		PreferenceStore.setString(StringIds.prefSkinName, "guitar_steel");
		GuitarSkin.reload();
	}

	@Test
	public void freePlayDrawsTheNeckAndItsMenuIsRemembered() throws Exception {
		FreePlayActivity activity = Robolectric.buildActivity(FreePlayActivity.class).setup().get();
		GuitarView guitar = ReflectionHelpers.getField(activity, "guitarView");
		assertEquals(12, guitar.getFretNumber());
		assertTrue(guitar.getFretMarks());
		assertEquals(GuitarView.PlayMode.FINGER, guitar.getMode());
		// symbols[0] holds the low E string's marks, with null slots for unlabelled frets; the
		// loop prints the label and fret of each mark.
		GuitarView.NoteMark[][] symbols = ReflectionHelpers.getField(guitar, "symbols");
		// the low E string shows E F G A B C D E: white keys only, at their frets
		StringBuilder low = new StringBuilder();
		for (GuitarView.NoteMark mark : symbols[0])
			if (mark != null)
				low.append(mark.label).append(mark.fret).append(' ');
		// Sharps fall on frets 2, 4, 6, 9 and 11, so those frets carry no mark.
		assertEquals("E0 F1 G3 A5 B7 C8 D10 E12 ", low.toString());

		// Each item toggles a stored preference that the view follows at once; turning symbols off
		// drops the array to null.
		ChordScreensTest.select(activity, ViewIds.showSymbols);
		assertFalse(PreferenceStore.getBoolean(StringIds.prefNoteSymbols));
		assertNull(ReflectionHelpers.getField(guitar, "symbols"));
		ChordScreensTest.select(activity, ViewIds.fretMarks);
		assertFalse(guitar.getFretMarks());
		ChordScreensTest.select(activity, ViewIds.tapMode);
		assertTrue(PreferenceStore.getBoolean(StringIds.prefTapMode));
		assertEquals(GuitarView.PlayMode.TAP, guitar.getMode());
		assertTrue(ChordScreensTest.optionsMenu(activity).findItem(ViewIds.tapMode).isChecked());

		PreferenceStore.setString(StringIds.prefFretNumber, "5");
		assertEquals(5, guitar.getFretNumber());
	}

	@Test
	public void touchingTheNeckPlaysTheFrettedString() {
		PreferenceStore.setBoolean(StringIds.prefTapMode, true);
		FreePlayActivity activity = Robolectric.buildActivity(FreePlayActivity.class).setup().get();
		GuitarView guitar = ReflectionHelpers.getField(activity, "guitarView");
		List<GuitarView.StringFret> played = recordPlays(guitar);
		// pickAreaPosition is the y where the pick area starts, and the test treats the span above
		// it as 12 equal cells, one per fret: cell k (from 0) is fret k + 1, so pick × 2.5 / 12
		// lands in the middle of cell 2, fret 3.
		int pick = ReflectionHelpers.getField(guitar, "pickAreaPosition");
		// across the neck: the low E string; along it: the third of 12 cells
		touch(activity, guitar, stringX(guitar, 0), pick * 2.5f / 12);
		assertEquals(1, played.size());
		assertEquals(0, played.get(0).string);
		assertEquals(3, played.get(0).fret);

		// on a neck shifted up 5 frets, a second finger on the string further along sets the fret
		guitar.setFretShift(5);
		played.clear();
		// With shift 5, cell 1 is fret 2 + 5 = 7 and cell 3 is fret 4 + 5 = 9.
		float x = stringX(guitar, 0), second = pick * 1.5f / 12, fourth = pick * 3.5f / 12;
		touch(activity, guitar, MotionEvent.ACTION_DOWN, x, second);
		// ACTION_POINTER_DOWN carries the new finger's index (1) in its shifted bits, and the
		// event lists both fingers' positions, as Android multi-touch events do.
		touch(activity, guitar, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, second, x, fourth);
		// The lone first finger plays fret 7; the last play is fret 9, from the second finger
		// further along the string.
		assertEquals(7, played.get(0).fret);
		assertEquals(9, played.get(played.size() - 1).fret);
	}

	@Test
	public void tunerNamesTheStringAndRepeatsIt() throws Exception {
		ActivityController<TuneActivity> controller = Robolectric.buildActivity(TuneActivity.class).setup();
		TuneActivity tuner = controller.get();
		playedRates();
		GuitarView guitar = ReflectionHelpers.getField(tuner, "guitarView");
		touch(tuner, guitar, stringX(guitar, 1), guitar.getHeight() / 2);
		assertEquals("A 2", ShadowToast.getTextOfLatestToast());
		assertTrue(((boolean[]) ReflectionHelpers.getField(guitar, "playedStrings"))[1]);
		// Exactly one play lands in the 300 ms after the touch; after pause the next 300 ms bring
		// none, so the repeat stops with the screen.
		Thread.sleep(300);
		assertEquals(1, playedRates().size());
		controller.pause();
		Thread.sleep(300);
		assertTrue(playedRates().isEmpty());

		// With syllable names, the open low E string, played here by calling onPlay directly, is
		// announced as Mi with octave 1.
		PreferenceStore.setString(StringIds.prefNoteNames, PreferenceStore.getResourceText(StringIds.noteNamesSyllables));
		tuner.onPlay(null, new GuitarView.StringFret(0, 0));
		assertEquals("Mi 1", ShadowToast.getTextOfLatestToast());
		controller.pause();
	}

	@Test
	public void skinListIsLockedInLiteAndReloadsWithTheGateOpen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage lets the list find this folder, which holds an image folder and a
		// config.cfg giving a name and the guitar_steel sound set.
		File external = new File(Environment.getExternalStorageDirectory(), BaseApplication.baseAppId + "/guitar/my_guitar");
		new File(external, "image").mkdirs();
		Files.write(new File(external, "config.cfg").toPath(), "name=My guitar\nsound=guitar_steel\n".getBytes(StandardCharsets.UTF_8));

		ActivityController<GuitarListActivity> controller = Robolectric.buildActivity(GuitarListActivity.class).setup();
		controller.pause().resume(); // the catalog is read again on pause
		GuitarListActivity list = controller.get();
		GridView grid = (GridView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("guitar_steel", grid.getAdapter().getItem(0));
		assertEquals(external.getAbsolutePath(), grid.getAdapter().getItem(1));

		// the menu links to the custom guitars web page
		shadowOf(list).clickMenuItem(1);
		assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());

		// In the lite app, picking the external skin shows the upgrade dialog and leaves the
		// chosen skin unchanged.
		shadowOf(grid).performItemClick(1);
		assertEquals(BaseApplication.getContext().getString(StringIds.upgradeMessage), ChordScreensTest.lastDialogMessage());
		assertEquals("guitar_steel", PreferenceStore.getString(StringIds.prefSkinName));

		ActivityController<ChordPlayActivity> play = Robolectric.buildActivity(ChordPlayActivity.class).setup();
		View before = play.get().chordTable;
		// Setting baseAppId to the package name opens the gate, after which the same click is
		// accepted.
		BaseApplication.baseAppId = BaseApplication.getContext().getPackageName();
		shadowOf(grid).performItemClick(1);
		// The switch completes asynchronously, so the loop idles the main looper in 10 ms steps,
		// for up to about a second, until the list finishes.
		for (int i = 0; i < 100 && !list.isFinishing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(list.isFinishing());
		assertEquals(external.getAbsolutePath(), PreferenceStore.getString(StringIds.prefSkinName));
		assertEquals(external.getAbsolutePath(), ReflectionHelpers.getField(GuitarSkin.getInstance(), "basePath"));
		play.pause().resume();
		assertFalse(before == play.get().chordTable); // the play screen was rebuilt
	}

	@Test
	public void transposeShiftsThePlayedNotes() {
		ChordPlayActivity activity = Robolectric.buildActivity(ChordPlayActivity.class).setup().get();
		ChordScreensTest.select(activity, ViewIds.transpose2);
		assertEquals(2, GuitarSkin.transpose);
		assertTrue(ChordScreensTest.optionsMenu(activity).findItem(ViewIds.transpose2).isChecked());
		playedRates();
		// The static shift reaches playback, so string 0, fret 0 now plays two semitones above its
		// sample.
		GuitarSkin.getInstance().playNote(0, 0);
		assertEquals(2f, semitones(playedRates().get(0)), 0);
		ChordScreensTest.select(activity, ViewIds.transpose0);
		assertEquals(0, GuitarSkin.transpose);
	}

	@Test
	public void modeItemsSwitchScreensAndTheLauncherReopensTheLastMode() {
		ChordPlayActivity chords = Robolectric.buildActivity(ChordPlayActivity.class).setup().get();
		// A mode item starts the other screen and finishes the current one; a fresh launcher,
		// built without an intent, then forwards to song play, the last mode chosen.
		ChordScreensTest.select(chords, ViewIds.itemModeFree);
		Intent free = shadowOf(chords).getNextStartedActivity();
		assertEquals(FreePlayActivity.class.getName(), free.getComponent().getClassName());
		assertTrue(chords.isFinishing());

		FreePlayActivity freePlay = Robolectric.buildActivity(FreePlayActivity.class, free).setup().get();
		ChordScreensTest.select(freePlay, ViewIds.itemModeSong);
		assertEquals(SongPlayActivity.class.getName(), shadowOf(freePlay).getNextStartedActivity().getComponent().getClassName());
		assertTrue(freePlay.isFinishing());

		GuitarActivity launcher = Robolectric.buildActivity(GuitarActivity.class).setup().get();
		assertEquals(SongPlayActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-land")
	public void tabletsShowTheGuitarBannerAroundThePlayScreens() throws Exception {
		// On an 800 by 600 dp landscape screen with the banner on, chord play and song play add
		// the banner image, while free play's fret board container keeps a single child.
		PreferenceStore.setBoolean(StringIds.prefShowAds, true);
		ChordPlayActivity chords = Robolectric.buildActivity(ChordPlayActivity.class).setup().get();
		assertNotNull(chords.findViewById(ViewIds.adImage));
		assertTrue(((android.view.ViewGroup) chords.findViewById(ViewIds.contentGroup)).getChildCount() == 2);
		FreePlayActivity free = Robolectric.buildActivity(FreePlayActivity.class).setup().get();
		assertEquals(1, ((android.view.ViewGroup) free.findViewById(ViewIds.fretBoardContainer)).getChildCount());
		SongPlayActivity song = SongsTest.playSong(ChordsListActivity.getResourceUri(RawIds.builtInSong1), null);
		assertNotNull(song.findViewById(ViewIds.adImage));
		assertEquals(3, ((ChordTable) song.findViewById(ViewIds.chordTable)).getChords().length);
	}

	@Test
	public void whiteKeysAreTheNaturalNotes() {
		String white = "";
		// Pitch classes 0 to 11 count up from C, so the white keys are C D E F G A B.
		for (byte pitch = 0; pitch < 12; pitch++)
			if (new Pitch(pitch).isWhiteKey())
				white += pitch + " ";
		assertEquals("0 2 4 5 7 9 11 ", white);
		assertFalse(new Pitch((byte) 0, 0, (byte) 1).isWhiteKey());
	}

	@Test
	public void fretRangeAndShiftFollowTheFingering() {
		ChordFingering.FretRange range = new ChordFingering.FretRange();
		// Entries of -1 are skipped, so the range spans only the fretted strings: 7 to 9 here, and
		// 0 to 0 when every played string is open.
		range.setRange(new byte[] {-1, 7, 9, 9, 8, 7});
		assertEquals(7, range.low);
		assertEquals(9, range.high);
		range.setRange(new byte[] {-1, 0, 0, -1, 0, 0});
		assertEquals(0, range.low);
		assertEquals(0, range.high);

		GuitarView view = new GuitarView(BaseApplication.getContext());
		// For frets 7 to 9 the view shows 3 frets shifted by 6, so the first fret drawn is 7; an
		// open-position fingering resets the shift to 0.
		view.setFingeringInRange(new byte[] {-1, 7, 9, 9, 8, 7}, true, 3, 6);
		assertEquals(3, view.getFretNumber());
		assertEquals(6, view.getFretShift());
		view.setFingeringInRange(new byte[] {-1, 3, 2, 0, 1, 0}, true, 3, 6);
		assertEquals(0, view.getFretShift());
		assertNotNull(view.getFingering());
	}
}
