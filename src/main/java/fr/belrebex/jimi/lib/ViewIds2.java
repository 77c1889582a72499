package fr.belrebex.jimi.lib;

public abstract class ViewIds2 {
	/**
	 * These are inlined compile-time constants, so changing one needs every user recompiled.
	 */
	public static final int viewFirst = 2131361797;
	public static final int viewSecond = 2131361798;
	public static final int viewThird = 2131361800;
	public static final int viewFourth = 2131361803;
	
}
