/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and hands the resulting
 * Bundle to a TrackInfoCallback on the main thread; the Bundle is null on failure.
 */
package com.selrelio.jibreen.maha;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.util.HashMap;

/** Reads the tags of a remote (or local file) track given by its url or path. */
public class StreamInfoTask extends TrackInfoTask<String> {
	private final TrackInfoCallback callback;

	public StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Bundle doInBackground(String... params) {
		String url = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A value containing a scheme is opened as a url with no extra headers; anything else
			// is taken as a file path.
			if (url.contains("://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return AssetInfoTask.readInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Bundle result) {
		callback.onInfo(result);
	}
}
