/*
 * PlaylistBuilder moves through PENDING, RUNNING, DONE or CANCELLED, while PlaylistFile uses
 * RUNNING, DONE and ERROR.
 */
package com.selrelio.jibreen.maha;

/** The state of a playlist file task. */
public enum TaskStatus {
	PENDING, RUNNING, DONE, ERROR, CANCELLED
}
