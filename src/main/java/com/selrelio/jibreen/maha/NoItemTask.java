/*
 * Runs on the thread it is posted to: it first removes the dialog shown while track info is
 * fetched, then shows a long error toast.
 */
package com.selrelio.jibreen.maha;

import android.widget.Toast;

/** Posted when track details were asked for without a selected item. */
public class NoItemTask implements Runnable {
	private final Podcast14415 activity;

	public NoItemTask(Podcast14415 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Podcast14415.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
	}
}
