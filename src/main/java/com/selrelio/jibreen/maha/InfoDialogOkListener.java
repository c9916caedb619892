/*
 * Holds the shared close routine for the track info dialog, which both its OK and cancel listeners
 * call.
 */
package com.selrelio.jibreen.maha;

import android.content.DialogInterface;

/** Closes the track info dialog when its OK button is pressed. */
public class InfoDialogOkListener implements DialogInterface.OnClickListener {
	private final Podcast14415 activity;

	public InfoDialogOkListener(Podcast14415 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		close(activity);
	}

	/** Forgets the shown track info and removes its dialog. */
	static void close(Podcast14415 activity) {
		activity.showingTrackInfo = false;
		activity.trackInfoScrollY = 0;
		// removeDialog, unlike dismiss, makes the activity drop the managed dialog, so the next
		// showDialog builds it again.
		activity.removeDialog(Podcast14415.DIALOG_TRACK_INFO);
	}
}
