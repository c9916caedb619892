/*
 * Makes the panel visible as an animation begins and removes the animation from it once it ends.
 */
package com.selrelio.jibreen.maha;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows a SlidingPanel when its animation starts and clears the animation when it ends.
 */
public class SlidingPanelAnimationListener implements Animation.AnimationListener {
	private final SlidingPanel panel;

	public SlidingPanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	public void onAnimationStart(Animation animation) {
		// Showing the panel on start makes an animation that brings it in visible from its first
		// frame.
		panel.setVisibility(View.VISIBLE);
	}

	public void onAnimationEnd(Animation animation) {
		panel.clearAnimation();
	}

	/**
	 * Repeats need no handling.
	 */
	public void onAnimationRepeat(Animation animation) {
	}
}
