/*
 * Four states: Stopped, Preparing, Playing and Paused.
 */
package com.selrelio.jibreen.maha;

/** The audio player's state, broadcast by name. */
public enum PlayerState {
	Stopped, Preparing, Playing, Paused
}
