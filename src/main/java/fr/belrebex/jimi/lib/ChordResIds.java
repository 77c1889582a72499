/*
 * Aliases fourteen R.raw constants under numbered names, so chord-list code can name them through
 * ChordResIds rather than R.raw.
 */
package fr.belrebex.jimi.lib;

/**
 * Raw resources of the bundled chord lists.
 */
public abstract class ChordResIds {
	/**
	 * The number in each field name always matches the number in its R.raw name, from chordList1
	 * to R.raw.chords1 up to chordList14 to R.raw.chords14. Adding a list means adding both the
	 * raw entry and a field here.
	 */
	public static final int chordList1 = R.raw.chords1;
	public static final int chordList2 = R.raw.chords2;
	public static final int chordList3 = R.raw.chords3;
	public static final int chordList4 = R.raw.chords4;
	public static final int chordList5 = R.raw.chords5;
	public static final int chordList6 = R.raw.chords6;
	public static final int chordList7 = R.raw.chords7;
	public static final int chordList8 = R.raw.chords8;
	public static final int chordList9 = R.raw.chords9;
	public static final int chordList10 = R.raw.chords10;
	public static final int chordList11 = R.raw.chords11;
	public static final int chordList12 = R.raw.chords12;
	public static final int chordList13 = R.raw.chords13;
	public static final int chordList14 = R.raw.chords14;
}
