/*
 * Builds screen names from the package name; screen "Main" here gives
 * "com.selrelio.jibreen.maha/Main".
 */
package com.selrelio.jibreen.maha;

import android.content.Context;

/**
 * Stand-in for an analytics tracker: it sends nothing anywhere and only names screens.
 */
public class TrackerHelper {

	/** The screen's name: package name + "/" + screen. */
	public String getScreenTitle(Context context, String screen) {
		return context.getPackageName() + "/" + screen;
	}
}
