/*
 * Asks the activity's list adapter to redraw all of its rows.
 */
package com.selrelio.jibreen.maha;

import android.widget.BaseAdapter;

/**
 * Redraws the list of Podcast14415 so its rows show the current play and cache states.
 */
public class ProgressUpdater implements Runnable {
	private final Podcast14415 activity;

	public ProgressUpdater(Podcast14415 activity) {
		this.activity = activity;
	}

	public void run() {
		// The adapter is cast to BaseAdapter to reach notifyDataSetChanged. When no adapter is set
		// yet, the run does nothing.
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
