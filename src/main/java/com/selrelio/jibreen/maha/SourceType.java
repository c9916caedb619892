/*
 * The constant names match the upper-cased type strings that PlaylistBuilder and PlaylistFile
 * parse with valueOf.
 */
package com.selrelio.jibreen.maha;

/** Where an episode's audio comes from. Only a live source is a stream without an end. */
public enum SourceType {
	ASSET, LOCAL, REMOTE, LIVE;

	public boolean isStream() {
		return this == LIVE;
	}
}
