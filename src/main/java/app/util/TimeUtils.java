/*
 * Converts milliseconds to whole seconds, passing -1 through unchanged.
 */
package app.util;

public abstract class TimeUtils {

	public static int toSeconds(int durationMs) {
		return (durationMs == -1? -1: (durationMs / 1000));
	}

}
