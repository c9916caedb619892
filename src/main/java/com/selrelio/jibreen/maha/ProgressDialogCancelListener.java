/*
 * Stops the pending track-details lookup when its progress dialog is cancelled, and clears the
 * activity's record of that lookup.
 */
package com.selrelio.jibreen.maha;

import android.content.DialogInterface;

/** Stops reading track details when the "getting track info" dialog is cancelled. */
public class ProgressDialogCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast14415 activity;

	public ProgressDialogCancelListener(Podcast14415 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			// Passing true allows the task's thread to be interrupted. Clearing trackInfoItem
			// below also makes TrackInfoCallback ignore any result that arrives late.
			activity.trackInfoTask.cancel(true);
		}
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(Podcast14415.DIALOG_GETTING_TRACK_INFO);
	}
}
