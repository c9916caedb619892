/*
 * Static helper with no instances; it calls the older one-argument Resources.getDrawable, which is
 * why the deprecation warning is suppressed.
 */
package com.selrelio.jibreen.maha;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a drawable resource into an image view.
 */
public final class ImageLoader {
	private ImageLoader() {
	}

	@SuppressWarnings("deprecation")
	public static void load(ImageView view, Resources res, int resId) {
		view.setImageDrawable(res.getDrawable(resId));
	}
}
