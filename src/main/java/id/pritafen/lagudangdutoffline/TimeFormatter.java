/*
 * Turns milliseconds into a clock string with integer division, dropping fractions of a second.
 */
package id.pritafen.lagudangdutoffline;

import java.util.Locale;

/** Formats a playback position for the player's time view. */
public class TimeFormatter {

    /** "m:ss" below an hour, "h:mm:ss" from an hour on; for example 65000 gives "1:05". */
    public static String format(int ms) {
        // Truncates: 65999 ms gives 65 seconds, so "1:05".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        // Mod 60 matters once hours appear: 3661000 ms is 3661 s, which is 1 h, 1 min and 1 s,
        // giving "1:01:01".
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device's locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
