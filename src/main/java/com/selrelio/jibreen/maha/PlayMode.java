/*
 * Because the values are stored by name, renaming one changes its stored form.
 */
package com.selrelio.jibreen.maha;

/** How a remote episode is played: streamed, or downloaded first. Stored by name in the preferences. */
public enum PlayMode {
	STREAM, DOWNLOAD
}
