/*
 * Collects layout resource identifiers as int constants: one assigned in a static initializer and
 * the rest copied from the generated R.layout class.
 */
package app.main;

import fr.belrebex.jimi.lib.R;

public abstract class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2130903054;
    }
    /**
     * These values follow the generated R.layout class, so they change along with it when
     * resources are rebuilt.
     */
    public static final int adView = R.layout.ad_view;
    public static final int builtInSongRow = R.layout.built_in_song_row;
    public static final int chordButton = R.layout.chord_button;
    public static final int chordButtonAlt = R.layout.chord_button_alt;
    public static final int chordListItem = R.layout.chord_list_item;
    public static final int customChordButton = R.layout.custom_chord_button;
    public static final int promo_layout = R.layout.promo_layout;
    public static final int seekbar_dialog = R.layout.seekbar_dialog;
    public static final int skinItem = R.layout.skin_item;
    public static final int songPlay = R.layout.song_play;
    public static final int splash = R.layout.splash;
    public static final int userSongRow = R.layout.user_song_row;
}
