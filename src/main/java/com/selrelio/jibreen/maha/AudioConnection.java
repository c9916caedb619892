/*
 * The system calls this when the binding to AudioService is made or lost. It writes the service
 * and the bound flag straight into the activity's fields, then refreshes the list and the options
 * menu so they reflect the service state.
 */
package com.selrelio.jibreen.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * The connection of Podcast14415 to the AudioService: it stores the bound service in the
 * activity and hands it the activity's playlist when the service has none yet.
 */
public class AudioConnection implements ServiceConnection {
	private final Podcast14415 activity;

	public AudioConnection(Podcast14415 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// Other binder types are ignored, which leaves serviceBound unchanged.
		if (service instanceof ServiceBinder) {
			activity.audioService = ((ServiceBinder) service).getService();
			activity.serviceBound = true;

			// A service that already has a playlist keeps it, so a screen that binds again does
			// not replace what is playing.
			if (activity.playlist != null && activity.audioService.getPlaylist() == null) {
				activity.audioService.setPlaylist(activity.playlist);
			}

			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			activity.invalidateOptionsMenu();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
	}
}
