/*
 * Aliases R.raw constants under descriptive names: three single texts, then two numbered groups of
 * ten songs. Every field is a static final copied from R.raw when the class is initialised.
 */
package fr.belrebex.jimi.lib;

/**
 * Raw resources: texts, songs and the default chord list.
 */
public abstract class RawIds {
	public static final int aboutTemplate = R.raw.about;
	public static final int whatsNew = R.raw.whats_new;
	public static final int defaultChords = R.raw.default_chords;
	/**
	 * builtInSongN always maps to R.raw.songN, for N from 1 to 10.
	 */
	public static final int builtInSong1 = R.raw.song1;
	public static final int builtInSong2 = R.raw.song2;
	public static final int builtInSong3 = R.raw.song3;
	public static final int builtInSong4 = R.raw.song4;
	public static final int builtInSong5 = R.raw.song5;
	public static final int builtInSong6 = R.raw.song6;
	public static final int builtInSong7 = R.raw.song7;
	public static final int builtInSong8 = R.raw.song8;
	public static final int builtInSong9 = R.raw.song9;
	public static final int builtInSong10 = R.raw.song10;
	/**
	 * holidaySongN maps to R.raw.holidayN, again 1 to 10. Both groups use the same numbers, but
	 * each points at its own raw entry.
	 */
	public static final int holidaySong1 = R.raw.holiday1;
	public static final int holidaySong2 = R.raw.holiday2;
	public static final int holidaySong3 = R.raw.holiday3;
	public static final int holidaySong4 = R.raw.holiday4;
	public static final int holidaySong5 = R.raw.holiday5;
	public static final int holidaySong6 = R.raw.holiday6;
	public static final int holidaySong7 = R.raw.holiday7;
	public static final int holidaySong8 = R.raw.holiday8;
	public static final int holidaySong9 = R.raw.holiday9;
	public static final int holidaySong10 = R.raw.holiday10;
}
