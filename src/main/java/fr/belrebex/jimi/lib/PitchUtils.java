/*
 * Maps an interval number to a one-bit flag and shifts that bit down for a negative adjust or up
 * for a positive one, e.g. adjustedValue(5, -1) is 32 and adjustedValue(5, 1) is 128. Unlisted
 * intervals give -1, which the shifts turn into -1 or -2.
 */
package fr.belrebex.jimi.lib;

public abstract class PitchUtils {

    public static int bitmaskFor(int interval) {
        switch (interval) {
            case 2:
            case 9:
                return 2;

            case 3:
                return 8;

            case 4:
            case 11:
                return 16;

            case 5:
                return 64;

            case 6:
            case 13:
                return 256;

            case 7:
                return 1024;

            default:
                return -1;
        }

    }

    public static int adjustedValue(int interval, int adjust) {
        int ret = bitmaskFor(interval);

        if (adjust < 0) {
            return ret >> 1;
        } else if (adjust > 0) {
            return ret << 1;
        } else {
            return ret;
        }
    }
}
