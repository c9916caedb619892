/*
 * Opens an HTTP connection to a stream url that asks for Icy metadata, and copies the station
 * name, description and genre headers into a Bundle. That Bundle is then handed to a new
 * TrackInfoCallback for the same activity and item.
 */
package com.selrelio.jibreen.maha;

import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the details of a live (shoutcast) stream from its Icy response
 * headers and hands them to a TrackInfoCallback.
 */
public class TrackInfoLoader {
	private final Podcast14415 activity;
	private final AudioItem item;

	public TrackInfoLoader(Podcast14415 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** Runs in the background; null when the stream can't be reached. */
	public Bundle load(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are 15 seconds, so an unreachable stream fails the lookup instead of
			// blocking the background thread indefinitely.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.connect();

			Bundle info = new Bundle();
			String name = connection.getHeaderField("icy-name");
			// The station name fills both shoutcast and title, and the genre fills album. Headers
			// the server doesn't send are stored as null.
			info.putString("shoutcast", name);
			info.putString("title", name);
			info.putString("description", connection.getHeaderField("icy-description"));
			info.putString("album", connection.getHeaderField("icy-genre"));
			return info;
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				// Runs whether or not the headers were read, so the connection is never left open.
				connection.disconnect();
			}
		}
	}

	public void onLoaded(Bundle info) {
		new TrackInfoCallback(activity, item).onInfo(info);
	}
}
