package fr.belrebex.jimi.lib;

public abstract class AttrIds {
	/**
	 * These are compile-time constants, so callers inline them and must be recompiled after any
	 * change.
	 */
	public static final int attrFirst = 2130771993;
	public static final int attrSecond = 2130771995;
	public static final int attrThird = 2130771997;
	public static final int attrFourth = 2130771998;
	
}
