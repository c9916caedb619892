/*
 * A Runnable that restores the track info dialog's scroll position.
 */
package com.selrelio.jibreen.maha;

import android.view.View;
import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to its saved offset, or to the bottom
 * when there is none.
 */
public class ScrollToBottomTask implements Runnable {
	private final Podcast14415 activity;
	private final ScrollView scrollView;

	public ScrollToBottomTask(Podcast14415 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// An offset of 0 counts as no saved offset: zero and negative values both scroll to the
		// bottom.
		if (activity.trackInfoScrollY > 0) {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		} else {
			scrollView.fullScroll(View.FOCUS_DOWN);
		}
	}
}
