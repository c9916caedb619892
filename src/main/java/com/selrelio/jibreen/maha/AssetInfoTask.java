/*
 * doInBackground opens one asset descriptor in a MediaMetadataRetriever, reads its tags into a
 * Bundle and always releases both objects. onPostExecute hands that Bundle, or null on failure, to
 * the callback. readInfo and release are static and package-visible so other tasks can reuse the
 * same extraction and cleanup.
 */
package com.selrelio.jibreen.maha;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets; also holds the tag
 * extraction StreamInfoTask shares.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Bundle doInBackground(AssetFileDescriptor... params) {
		// Only the first descriptor is read; its start offset and length select the asset's bytes
		// within the file the descriptor opens.
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
					fd.getLength());
			return readInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Both cleanup steps run on success and on failure; the descriptor is closed here, so
			// callers must not reuse it.
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// Nothing more to do with it.
			}
		}
	}

	@Override
	protected void onPostExecute(Bundle result) {
		callback.onInfo(result);
	}

	/** The title, album, artist and year (or date) of the retriever's source. */
	static Bundle readInfo(MediaMetadataRetriever retriever) {
		Bundle info = new Bundle();
		info.putString("title",
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		info.putString("album",
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.putString("artist",
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Some files carry only a date tag, so it stands in for a missing year; the stored year
		// can still be null.
		if (year == null) {
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		info.putString("year", year);
		return info;
	}

	/** Releases the retriever, ignoring a failure to do so. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing more to do with it.
		} catch (RuntimeException e) {
			// Nothing more to do with it.
		}
	}
}
