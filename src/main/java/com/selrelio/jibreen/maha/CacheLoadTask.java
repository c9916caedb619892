/*
 * Checks the cache index against the file system on a background thread, then refreshes the list
 * on the main thread so the changed statuses show.
 */
package com.selrelio.jibreen.maha;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Runs after the cache index is loaded: episodes the cache lists as downloaded whose file is gone
 * are marked not downloaded (status NONE). The result is the number of episodes reset.
 */
@SuppressWarnings("deprecation")
public class CacheLoadTask extends AsyncTask<Void, Void, Integer> {
	private final Podcast14415 activity;

	public CacheLoadTask(Podcast14415 activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		AudioCacheService cache = activity.cacheService;
		Playlist playlist = activity.playlist;
		int count = 0;

		if (cache != null && playlist != null) {
			// The isCancelled check lets a cancelled task stop between episodes, and the count
			// reached so far is still returned.
			for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
				String uri = playlist.getUri(i);
				if (uri != null && cache.isDownloaded(uri) && !activity.isFileCached(uri)) {
					cache.setDownloaded(uri, false);
					cache.setStatus(uri, CacheState.NONE);
					count++;
				}
			}
		}
		return count;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// This runs for any count, even zero, so the list is redrawn after every load.
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
