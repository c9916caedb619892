/*
 * Reverses AudioCacheSaver: it reads a private app file into bytes, rebuilds a Parcel from them
 * and recreates the AudioCacheMap through its CREATOR. Every request that gets past the
 * null-intent check ends in exactly one broadcast. That broadcast carries the requested FILENAME,
 * so a receiver can match the reply to its request.
 */
package com.selrelio.jibreen.maha;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * IntentService that reads the private file named by extra FILENAME and unmarshals it into an
 * AudioCacheMap. It broadcasts LOADED with the map in AUDIO_CACHE, or ERROR with an ERROR_MESSAGE
 * when the name is missing or the file is missing, empty or unreadable.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_AUDIO_CACHE = "com.selrelio.jibreen.maha.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.selrelio.jibreen.maha.extra.FILENAME";
	private static final String EXTRA_ERROR_MESSAGE = "com.selrelio.jibreen.maha.extra.ERROR_MESSAGE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		try {
			// A missing or empty name is turned into an IOException so it takes the same ERROR
			// path as a failed read.
			if (filename == null || filename.length() == 0) {
				throw new IOException("no file name");
			}
			final byte[] bytes = readFile(filename);
			// Zero bytes would leave no count for CREATOR to read, so an empty file is reported as
			// an error here.
			if (bytes.length == 0) {
				throw new IOException("empty file");
			}
			final Parcel parcel = Parcel.obtain();
			try {
				parcel.unmarshall(bytes, 0, bytes.length);
				// unmarshall leaves the position at the end of the data, so it must be rewound
				// before createFromParcel reads the count.
				parcel.setDataPosition(0);
				result.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
			} finally {
				parcel.recycle();
			}
			result.setAction("com.selrelio.jibreen.maha.AudioCacheLoader.broadcast.LOADED");
		} catch (IOException | RuntimeException e) {
			result.setAction("com.selrelio.jibreen.maha.AudioCacheLoader.broadcast.ERROR");
			result.putExtra(EXTRA_ERROR_MESSAGE, "Unable to load " + filename + ": " + e);
		}
		sendBroadcast(result);
	}

	private byte[] readFile(String filename) throws IOException {
		final FileInputStream in = openFileInput(filename);
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads 8 KB at a time until read returns -1, so the whole file ends up in memory.
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
