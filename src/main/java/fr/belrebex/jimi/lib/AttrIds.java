/*
 * Declares four attribute resource ids as fixed int literals, which no resource rebuild changes.
 */
package fr.belrebex.jimi.lib;

public abstract class AttrIds {
	public static final int splashTitleTabs = 2130771993;
	public static final int splashLogoTabs = 2130771995;
	public static final int splashTitle = 2130771997;
	public static final int splashLogo = 2130771998;
	
}
