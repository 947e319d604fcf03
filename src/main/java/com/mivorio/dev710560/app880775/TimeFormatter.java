package com.mivorio.dev710560.app880775;

import java.util.Locale;

/** Times for the player's labels. */
public class TimeFormatter {
	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; nothing (0 or less) is "0:00". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}
}
