/*
 * AudioService passes MANUAL from skip and COMPLETED from onCompletion to Playlist.advance.
 */
package com.selrelio.jibreen.maha;

/** Why a playlist moves to another track: the user asked, or the track ended. */
public enum AdvanceReason {
	MANUAL, COMPLETED
}
