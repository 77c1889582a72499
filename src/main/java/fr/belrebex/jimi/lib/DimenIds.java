/*
 * Declares one dimension resource id as a fixed int literal.
 */
package fr.belrebex.jimi.lib;

public abstract class DimenIds {
	public static final int chordTextSize = 2131165265;
	
}
