/*
 * Starts the app the way the home screen does and follows the hand-off: the launcher activity must
 * start the chord play screen and finish itself, and that screen, built from the forwarded intent,
 * must open with its default chord set and the first chord selected.
 */
package fr.belrebex.jimi.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.belrebex.jimi.guitar.lite.JimiGuitarLiteApplication;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** The launcher opens the chord play screen with the default settings. */
	@Test
	public void launcherOpensChordPlayWithDefaultChords() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof JimiGuitarLiteApplication);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		GuitarActivity launcher = Robolectric.buildActivity(GuitarActivity.class, launch).setup().get();
		// Null here would mean the launcher started nothing, and the next line would then fail
		// with a NullPointerException rather than an assertion.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ChordPlayActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		ChordPlayActivity chordPlay = Robolectric.buildActivity(ChordPlayActivity.class, next).setup().get();
		ChordSymbol[] chords = chordPlay.chordTable.getChords();
		assertEquals(8, chords.length);
		assertEquals(0, chordPlay.chordTable.getSelectedChordIndex());
	}
}
