/*
 * Static helpers that turn milliseconds, seconds and byte counts into display text.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats play times ("m:ss", "h:mm:ss"), download progress and byte counts for display. */
public class TextFormatter {

	/** "m:ss" below an hour, "h:mm:ss" from an hour; negative times show as 0:00. */
	public static String formatTime(int millis) {
		// Fractions of a second are dropped. 3725999 ms becomes 3725 s, which is 1 h, 2 min and 5
		// s, shown as "1:02:05"; 59999 ms shows as "0:59".
		int total = Math.max(millis, 0) / 1000;
		int hours = total / 3600;
		int minutes = (total % 3600) / 60;
		int seconds = total % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	public static String formatDuration(int seconds) {
		// Valid up to 2147483 seconds; beyond that the product no longer fits in an int.
		return formatTime(seconds * 1000);
	}

	/** The format filled with the short file sizes of bytes and total. */
	public static String formatProgress(Context context, long bytes, long total, String format) {
		// format needs two %s placeholders, filled with the size of bytes and then the size of
		// total.
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, total));
	}

	/** The format filled with the short file size of bytes. */
	public static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	public static int toKilobytes(long bytes) {
		// Integer division truncates, so 2047 bytes gives 1.
		return (int) (bytes / 1024);
	}
}
