package com.selrelio.jibreen.maha;

/**
 * The styleable attribute sets of the app's custom views (SlidingPanel: index 0 is "duration").
 */
public final class Styleables {
	static final int[] SlidingPanel = R.styleable.SlidingPanel;

	private Styleables() {
	}
}
