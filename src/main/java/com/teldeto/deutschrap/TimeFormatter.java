/*
 * A stateless formatter; its private constructor keeps it from being instantiated.
 */
package com.teldeto.deutschrap;

import java.util.Locale;

/**
 * Formats a play position or duration in milliseconds as minutes and seconds, "0:00" style.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * 125999 ms truncates to 125 s, giving "2:05"; minutes never roll into hours, so 3725000 ms
     * gives "62:05".
     */
    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
