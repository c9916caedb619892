/*
 * Runs one refresh of the seek bar and the elapsed-time text from the bound audio service's
 * position.
 */
package com.selrelio.jibreen.maha;

/**
 * Shows the audio service's play position on the seek bar and current time of Podcast14415.
 */
public class ProgressCallback implements Runnable {
	private final Podcast14415 activity;

	public ProgressCallback(Podcast14415 activity) {
		this.activity = activity;
	}

	public void run() {
		// While the service is unbound or the seek bar is missing, nothing is refreshed.
		if (activity.audioService != null && activity.seekBar != null) {
			int position = activity.audioService.getPosition();
			// A negative position leaves both the bar and the time as they were.
			if (position >= 0) {
				activity.seekBar.setProgress(position);
				if (activity.currentTimeView != null) {
					activity.currentTimeView.setText(TextFormatter.formatTime(position));
				}
			}
		}
	}
}
