/*
 * Sends a cancel of the track info dialog to the same cleanup, InfoDialogOkListener.close, that OK
 * runs, so both ways out reset the same activity state.
 */
package com.selrelio.jibreen.maha;

import android.content.DialogInterface;

/** Closes the track info dialog when it is cancelled (e.g. with Back). */
public class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast14415 activity;

	public InfoDialogCancelListener(Podcast14415 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		InfoDialogOkListener.close(activity);
	}
}
