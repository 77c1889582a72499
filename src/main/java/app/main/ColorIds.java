/*
 * Collects color resource identifiers as int constants, two of them assigned in a static
 * initializer and the rest copied from the generated R.color class.
 */
package app.main;

import fr.belrebex.jimi.lib.R;

public abstract class ColorIds {
    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131689473;
        secondId = 2131689490;
    }
    public static final int chordText = R.color.chordText;
    public static final int currentChordHighlight = R.color.currentChordHighlight;
    public static final int holidayBackground = R.color.holidayBackground;
    public static final int nextChordHighlight = R.color.nextChordHighlight;
    public static final int spanBackground = R.color.spanBackground;
    public static final int spanForeground = R.color.spanForeground;
}
