/*
 * Turns a millisecond count into a clock-style label.
 */
package com.belnorex.bible.king.james;

/** Formats a playback position or duration for the time labels. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss" below an hour, "h:mm:ss" from an hour on: 65000 gives "1:05", 3661000 "1:01:01". */
    public static String format(int millis) {
        // Integer division drops the part-second, so 59999 gives "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because whole hours are printed on their own; 3661 seconds gives 61
        // minutes, which becomes 1.
        int minutes = seconds / 60 % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(':');
            // The minutes are zero-padded only when hours are shown.
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds % 60 < 10) {
            text.append('0');
        }
        return text.append(seconds % 60).toString();
    }
}
