/*
 * Splits a TrackInfoLoader's work across AsyncTask threads: load runs in the background with the
 * first parameter, and onLoaded receives the result on the main thread.
 */
package com.selrelio.jibreen.maha;

import android.os.Bundle;

/** Runs a TrackInfoLoader in the background for the url it is given. */
public class TrackInfoExecutor extends TrackInfoTask<String> {
	private final TrackInfoLoader loader;

	public TrackInfoExecutor(TrackInfoLoader loader) {
		this.loader = loader;
	}

	@Override
	protected Bundle doInBackground(String... params) {
		// Only the first parameter is used; executing with no parameters throws.
		return loader.load(params[0]);
	}

	@Override
	protected void onPostExecute(Bundle result) {
		loader.onLoaded(result);
	}
}
