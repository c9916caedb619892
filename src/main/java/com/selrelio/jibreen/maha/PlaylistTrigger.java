/*
 * Lists what can cause a playlist build; MANUAL is the only value and is PlaylistBuilder's
 * default.
 */
package com.selrelio.jibreen.maha;

/** What asked for a playlist to be built. */
public enum PlaylistTrigger {
	MANUAL
}
