/*
 * Values for the load, expand and save steps, each with in-progress, outcome and error states.
 */
package com.selrelio.jibreen.maha;

/** The state of the playlist manager's load, expand and save work, kept in its preferences. */
public enum ExpandStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
