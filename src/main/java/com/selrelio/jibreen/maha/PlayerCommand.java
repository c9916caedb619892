/*
 * The four playback operations that a player's state can allow or refuse.
 */
package com.selrelio.jibreen.maha;

/** Commands a player may or may not support in its current state. */
public enum PlayerCommand {
	START, PAUSE, STOP, SEEK_TO
}
