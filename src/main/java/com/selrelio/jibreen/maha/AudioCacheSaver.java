/*
 * Serialises the map with its own writeToParcel, takes the bytes from Parcel.marshall and stores
 * them through openFileOutput in MODE_PRIVATE. Each request ends in one broadcast that names the
 * file. AudioCacheLoader reads the same byte form back.
 */
package com.selrelio.jibreen.maha;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the AudioCacheMap in extra AUDIO_CACHE, marshalled by Parcel, to the
 * private file named by extra FILENAME. It broadcasts SAVED, or ERROR with an ERROR_MESSAGE when
 * the map or name is missing or the write fails.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_AUDIO_CACHE = "com.selrelio.jibreen.maha.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.selrelio.jibreen.maha.extra.FILENAME";
	private static final String EXTRA_ERROR_MESSAGE = "com.selrelio.jibreen.maha.extra.ERROR_MESSAGE";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		// This check runs before any file is opened, so a bad request never touches an existing
		// file.
		if (map == null || filename == null || filename.length() == 0) {
			broadcast("com.selrelio.jibreen.maha.AudioCacheSaver.broadcast.ERROR", filename, "No audio cache or file name to save");
			return;
		}
		try {
			final Parcel parcel = Parcel.obtain();
			final byte[] bytes;
			try {
				map.writeToParcel(parcel, 0);
				// The bytes are taken before recycle, since the Parcel must not be used once it
				// goes back to the pool.
				bytes = parcel.marshall();
			} finally {
				parcel.recycle();
			}
			// MODE_PRIVATE replaces any earlier content of a file with this name.
			final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (IOException | RuntimeException e) {
			broadcast("com.selrelio.jibreen.maha.AudioCacheSaver.broadcast.ERROR", filename, "Unable to save " + filename + ": " + e);
			return;
		}
		broadcast("com.selrelio.jibreen.maha.AudioCacheSaver.broadcast.SAVED", filename, null);
	}

	private void broadcast(String action, String filename, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// SAVED carries no ERROR_MESSAGE extra at all, rather than a null one.
		if (errorMessage != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		sendBroadcast(intent);
	}
}
