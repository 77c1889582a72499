package fr.belrebex.jimi.lib;

public abstract class MenuIds {
	
	/**
	 * search is inflated as a menu resource by SearchActivity, so the value must match the
	 * built menu.
	 */
	public static final int menuFirst = 2131558400;
	public static final int main = 2131558402;
	public static final int search = 2131558404;
	public static final int customChords = R.menu.custom_chords;
}
