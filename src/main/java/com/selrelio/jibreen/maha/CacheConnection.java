/*
 * Wires the bound cache service into Podcast14415 in a fixed order: the activity's fields first,
 * then the list adapter, and only then the cache file switch, so the adapter already holds the
 * service when the file loads. Disconnecting clears the same three fields.
 */
package com.selrelio.jibreen.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * The connection of Podcast14415 to the AudioCacheService: it stores the bound service as the
 * activity's cache store, gives it to the list adapter and loads this podcast's cache file.
 */
public class CacheConnection implements ServiceConnection {
	private final Podcast14415 activity;

	public CacheConnection(Podcast14415 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// A binder of any other type is ignored, and the activity stays unbound.
		if (service instanceof ServiceBinder) {
			activity.cacheService = ((ServiceBinder) service).getService();
			activity.cacheBound = true;
			activity.cacheStore = activity.cacheService;

			ListAdapter adapter = activity.getListAdapter();
			if (adapter instanceof PlaylistAdapter) {
				((PlaylistAdapter) adapter).setAudioCache(activity.cacheService);
			}

			activity.cacheService.switchCache("Podcast14415_cache.dat");
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.cacheService = null;
		activity.cacheStore = null;
		activity.cacheBound = false;
	}
}
