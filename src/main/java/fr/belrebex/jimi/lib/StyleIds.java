/*
 * Declares two style resource ids as fixed int literals.
 */
package fr.belrebex.jimi.lib;

public abstract class StyleIds {
	public static final int settings = 2131951619;
	public static final int modeSettings = 2131951620;
}
