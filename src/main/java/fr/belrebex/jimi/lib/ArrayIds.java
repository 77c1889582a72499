/*
 * Collects array resource ids as int constants: the first four are fixed literals, while the last
 * four take their values from R.array fields when compiled.
 */
package fr.belrebex.jimi.lib;

public abstract class ArrayIds {
	public static final int arrayFirst = 2130903043;
	public static final int arraySecond = 2130903044;
	public static final int arrayThird = 2130903045;
	public static final int arrayFourth = 2130903054;
	public static final int quotes = R.array.quotes;
	public static final int skinDisplayNames = R.array.skinDisplayNames;
	public static final int skinImages = R.array.skinImages;
	public static final int skinNames = R.array.skinNames;
}
