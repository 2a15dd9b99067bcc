/*
 * Formats millisecond play times for display.
 */
package com.bralavio.indihitsong2018;

import java.util.Locale;

public class TimeFormatter {

	/** A play time in milliseconds as minutes and seconds, "m:ss": 0 is "0:00", 65000 is "1:05". */
	public static String format(int ms) {
		// Truncates, so 1999 is "0:01"; minutes never wrap into hours, so 3725000 is "62:05".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
