/*
 * Static parser for feed dates, where the first pattern that fits wins.
 */
package com.selrelio.jibreen.maha;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses episode dates: RFC 822 ("EEE, dd MMM yyyy HH:mm:ss Z") first, then "yyyy-MM-dd". */
public class DateParser {
	private static final String[] PATTERNS = { "EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd" };

	/** The date, or null when the text is null or fits neither pattern. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		for (int i = 0; i < PATTERNS.length; i++) {
			// A new format for each attempt avoids sharing SimpleDateFormat, which is not
			// thread-safe, and strict mode rejects values such as month 13.
			SimpleDateFormat format = new SimpleDateFormat(PATTERNS[i], Locale.US);
			format.setLenient(false);
			try {
				return format.parse(text.trim());
			} catch (ParseException e) {
				// Try the next pattern.
			}
		}
		return null;
	}
}
