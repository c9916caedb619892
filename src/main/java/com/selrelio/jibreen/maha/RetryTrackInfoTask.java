/*
 * A Runnable that removes the getting-track-info dialog and shows a long toast naming the track
 * that failed.
 */
package com.selrelio.jibreen.maha;

import android.widget.Toast;

/**
 * Posted when a track's asset couldn't be opened: drops the progress dialog
 * and tells the user which track failed.
 */
public class RetryTrackInfoTask implements Runnable {
	private final Podcast14415 activity;
	private final AudioItem item;

	public RetryTrackInfoTask(Podcast14415 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// removeDialog also drops the dialog instance, so the next showDialog builds it afresh.
		activity.removeDialog(Podcast14415.DIALOG_GETTING_TRACK_INFO);
		// The text is the unable_to_get_track_info string, then ": ", then the item's title.
		Toast.makeText(activity,
				activity.getString(R.string.unable_to_get_track_info) + ": "
						+ item.getTitle(), Toast.LENGTH_LONG).show();
	}
}
