/*
 * Lists the cache and playback states of an episode; each state is matched to a string resource by
 * name at run time.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;

import java.util.Locale;

/** The state of an episode in the audio cache, shown to the user through toDisplayString. */
public enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING;

	/** The text of the string resource cache_state_ + the lower-case name. */
	public String toDisplayString(Context context) {
		// Locale.US keeps the lower-casing the same in every locale, so DOWNLOADED gives
		// cache_state_downloaded.
		String name = "cache_state_" + name().toLowerCase(Locale.US);
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}
}
