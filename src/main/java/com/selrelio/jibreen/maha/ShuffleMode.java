/*
 * Two values: play in list order, or pick at random. PlaylistBuilder defaults to SEQUENTIAL.
 */
package com.selrelio.jibreen.maha;

/** Whether a playlist advances in order or at random. */
public enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
