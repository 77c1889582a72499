/*
 * Robolectric tests of the chord rules. They check that ChordSymbol parses text into a root, flags
 * and an optional bass, that format and parse undo each other, and that
 * ChordFingering.computeFingering fills a six-entry fret array. Pitch is given as the letter's
 * pitch class with an accidental as the third argument: F# is new Pitch(5, 0, 1).
 */
package fr.belrebex.jimi.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chord symbol and fingering rules the chord screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChordRulesTest {

	/** Every chord type of the all-chords keyboard. */
	static final int[] KEYBOARD_FLAGS = {72, 68, 584, 580, 1096, 1092, 64, 328, 324, 586, 582, 330,
			136, 292, 66, 80, 592, 602, 552, 548, 648, 585, 588, 858};

	@Test
	public void formatThenParseGivesTheChordBack() {
		// Roots cover a natural C, a flat (2 with -1, D flat), a sharp (5 with +1, F#), then A and
		// B, so every spelling kind goes round the loop.
		Pitch[] roots = {new Pitch((byte) 0), new Pitch((byte) 2, 0, (byte) -1), new Pitch((byte) 5, 0, (byte) 1),
				new Pitch((byte) 9), new Pitch((byte) 11)};
		for (Pitch root : roots) {
			for (int flags : KEYBOARD_FLAGS) {
				ChordSymbol chord = new ChordSymbol(root, flags);
				// The formatted name is the message, so a failure shows which chord did not come
				// back; the check relies on ChordSymbol.equals.
				assertEquals(chord.format(true), chord, new ChordSymbol(chord.format(true)));
				// The same chord again with a bass of pitch 7, G, checks that the slash part
				// survives the round trip too.
				chord.bass = new Pitch((byte) 7);
				assertEquals(chord.format(true), chord, new ChordSymbol(chord.format(true)));
			}
		}
	}

	@Test
	public void parsesQualitiesExtensionsAlterationsAndBass() {
		assertEquals(0x48, new ChordSymbol("C").flags);
		assertEquals(0x44, new ChordSymbol("Am").flags);
		// "min" parses the same as "m", both 0x44.
		assertEquals(0x44, new ChordSymbol("Amin").flags);
		assertEquals(0x88, new ChordSymbol("C+").flags);
		assertEquals(0x124, new ChordSymbol("Bdim").flags);
		// Written with the ø sign, the chord gets the same 0x224 as Bm7b5 below.
		assertEquals(0x224, new ChordSymbol("B\u00F8").flags);
		// The Δ sign parses like maj7, both 0x448.
		assertEquals(0x448, new ChordSymbol("C\u0394").flags);
		assertEquals(0x40, new ChordSymbol("E5").flags);
		assertEquals(0x248, new ChordSymbol("G7").flags);
		assertEquals(0x448, new ChordSymbol("Cmaj7").flags);
		assertEquals(0x444, new ChordSymbol("Cmmaj7").flags);
		assertEquals(0x35A, new ChordSymbol("C13").flags);
		assertEquals(0x148, new ChordSymbol("C6").flags);
		assertEquals(0x50, new ChordSymbol("Dsus").flags);
		assertEquals(0x42, new ChordSymbol("Dsus2").flags);
		assertEquals(0x14A, new ChordSymbol("C6add9").flags);
		assertEquals(0x249, new ChordSymbol("E7b9").flags);
		assertEquals(0x24C, new ChordSymbol("E7#9").flags);
		assertEquals(0x224, new ChordSymbol("Bm7b5").flags);
		assertEquals(0x288, new ChordSymbol("C7+5").flags);
		assertEquals(0x268, new ChordSymbol("C7add#11").flags);

		ChordSymbol slash = new ChordSymbol("D/F#");
		assertEquals(new Pitch((byte) 2), slash.root);
		assertEquals(new Pitch((byte) 5, 0, (byte) 1), slash.bass);
		slash.parse("Am"); // parsing again starts from a blank chord, bass included
		assertNull(slash.bass);
		// B flat keeps pitch 11 with accidental -1 rather than becoming pitch 10, so its spelling
		// survives.
		assertEquals(new Pitch((byte) 11, 0, (byte) -1), new ChordSymbol("Bbm").root);

		// Text that holds no chord gives a null root and zero flags rather than throwing.
		ChordSymbol none = new ChordSymbol("Hello");
		assertNull(none.root);
		assertEquals(0, none.flags);
	}

	@Test
	public void formatsChordNames() {
		assertEquals("Am", new ChordSymbol("Am").format(true));
		// Format always gives one spelling per chord: CM7 comes out as Cmaj7, + as aug and ø as
		// m7b5.
		assertEquals("Cmaj7", new ChordSymbol("CM7").format(true));
		assertEquals("Baug", new ChordSymbol("B+").format(true));
		assertEquals("Cm7b5/G", new ChordSymbol("C\u00F8/G").format(true));
		assertEquals("C9sus4", new ChordSymbol("C9sus4").format(true));
		assertEquals("Cadd9", new ChordSymbol("Cadd9").format(true));
	}

	/**
	 * Fills a fresh array for standard tuning; entry 0 is the low string, each entry is a fret,
	 * and a negative entry means the string is not played.
	 */
	private static byte[] fingering(String chord) {
		byte[] fingering = new byte[6];
		ChordFingering.computeFingering(new ChordSymbol(chord), ChordFingering.standardTuning, fingering);
		return fingering;
	}

	@Test
	public void fingeringsComeFromTheVoicingTableAndMovableShapes() {
		// root-position entries
		assertArrayEquals(new byte[] {-1, 3, 2, 0, 1, 0}, fingering("C"));
		assertArrayEquals(new byte[] {3, 2, 0, 0, 0, 3}, fingering("G"));
		assertArrayEquals(new byte[] {-1, 0, 0, 2, 2, 2}, fingering("Dmaj7"));
		// shapes rooted on C, moved to the root: down to A, up to E, and B wraps below C
		assertArrayEquals(new byte[] {-1, 0, 2, 2, 2, 0}, fingering("A"));
		assertArrayEquals(new byte[] {-1, 0, 2, 2, 1, 0}, fingering("Am"));
		// E is four semitones above C, so the C-rooted shape at frets 3 and 5 moves up to 7 and 9.
		assertArrayEquals(new byte[] {-1, 7, 9, 7, 9, 7}, fingering("E7"));
		// B is one semitone below C, so frets 3 and 5 move down to 2 and 4. Cb is the same pitch
		// and gets the same frets.
		assertArrayEquals(new byte[] {-1, 2, 4, 4, 4, 2}, fingering("B"));
		assertArrayEquals(new byte[] {-1, 2, 4, 4, 4, 2}, fingering("Cb"));
		// a slash chord puts its bass on the lowest string when it fits the fret range
		assertArrayEquals(new byte[] {3, 3, 2, 0, 1, 0}, fingering("C/G"));
	}

	@Test
	public void otherTuningsGetAComputedFingeringOfChordTones() {
		// The clone leaves the shared standardTuning array untouched for other tests.
		byte[] dropD = ChordFingering.standardTuning.clone();
		dropD[0] -= 2;
		byte[] fingering = new byte[6];
		ChordSymbol chord = new ChordSymbol("F#m");
		ChordFingering.computeFingering(chord, dropD, fingering);
		for (int i = 0; i < 6; i++) {
			// floorMod keeps the sum in 0 to 11. F# is pitch class 6, so intervals 0, 3 and 7 are
			// the root, minor third and fifth of F#m.
			int pitchClass = Math.floorMod(dropD[i] + fingering[i], 12);
			int interval = Math.floorMod(pitchClass - 6, 12);
			assertTrue("string " + i, interval == 0 || interval == 3 || interval == 7);
			// Every entry must be a fret from 0 to 11, so in this tuning no string is left
			// unplayed.
			assertTrue(fingering[i] >= 0 && fingering[i] < 12);
		}
		// each string takes its lowest chord tone: the low D string plays F# at fret 4
		assertEquals(4, fingering[0]);
	}
}
