/*
 * Three values: no repeat, repeat the current track, or repeat the whole list. PlaylistBuilder
 * defaults to OFF.
 */
package com.selrelio.jibreen.maha;

/** How a playlist repeats when a track ends. */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
