/*
 * Three levels, from no focus, through focus lost with ducking allowed, to full focus.
 */
package com.selrelio.jibreen.maha;

/** How much audio focus the player holds. */
public enum FocusState {
	NoFocusNoDuck, NoFocusCanDuck, Focused
}
