/*
 * Offers a static apply hook that leaves the activity unchanged; the private constructor keeps the
 * class from being instantiated.
 */
package com.selrelio.jibreen.maha;

import android.app.Activity;

/**
 * Hook for applying a theme to a screen after its layout is set; the app's theme comes from the
 * manifest, so there is nothing to do.
 */
public final class ThemeHelper {
	private ThemeHelper() {
	}

	public static void apply(Activity activity) {
	}
}
