/*
 * Aliases thirteen R.drawable constants under camel-case names. Each field takes the words of its
 * snake_case R.drawable name, so cache_icon becomes cacheIcon. The fields share no state and are
 * fixed when the class is initialised.
 */
package fr.belrebex.jimi.lib;

/**
 * Drawable resources used by the screens.
 */
public abstract class DrawableIds {
	public static final int cacheIcon = R.drawable.cache_icon;
	public static final int chordItemBackground = R.drawable.chord_item_background;
	public static final int chordTableBackground = R.drawable.chord_table_background;
	public static final int clearIcon = R.drawable.clear_icon;
	public static final int customChordsIcon = R.drawable.custom_chords_icon;
	public static final int deleteIcon = R.drawable.delete_icon;
	public static final int guitarLogo = R.drawable.guitar_logo;
	public static final int historyIcon = R.drawable.history_icon;
	public static final int menuIcon = R.drawable.menu_icon;
	public static final int renameIcon = R.drawable.rename_icon;
	public static final int selectedBackground = R.drawable.selected_background;
	public static final int tableBackground = R.drawable.table_background;
	public static final int tabsLogo = R.drawable.tabs_logo;
}
