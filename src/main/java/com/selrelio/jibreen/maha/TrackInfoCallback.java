/*
 * Receives a track-details Bundle on the main thread and applies it to Podcast14415, but only
 * while the activity is still open and still waiting for this same item.
 */
package com.selrelio.jibreen.maha;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Hands the details read for a track to Podcast14415: fills its trackInfo*
 * fields and swaps the progress dialog for the track info dialog, or reports
 * the failure.
 */
public class TrackInfoCallback {
	private final Podcast14415 activity;
	private final AudioItem item;

	public TrackInfoCallback(Podcast14415 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** @param info the details read, or null when reading failed. */
	public void onInfo(Bundle info) {
		// The comparison is by identity: a result for an item the user has since cancelled or
		// replaced is dropped, as is one that arrives after the activity began finishing.
		if (activity.isFinishing() || activity.trackInfoItem != item) {
			return;
		}

		// Clearing the pending task and item before showing anything means any later result for
		// the same item is ignored.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(Podcast14415.DIALOG_GETTING_TRACK_INFO);
		if (info == null) {
			Toast.makeText(activity, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
			return;
		}

		String title = info.getString("title");
		String description = info.getString("description");
		// Empty tag values fall back to the item's own title and description. Album, artist, year
		// and shoutcast are stored as read and may be null.
		activity.trackInfoTitle = TextUtils.isEmpty(title) ? item.getTitle() : title;
		activity.trackInfoAlbum = info.getString("album");
		activity.trackInfoArtist = info.getString("artist");
		activity.trackInfoYear = info.getString("year");
		activity.trackInfoShoutcast = info.getString("shoutcast");
		activity.trackInfoDescription = TextUtils.isEmpty(description)
				? item.getDescription() : description;
		activity.showingTrackInfo = true;
		activity.showDialog(Podcast14415.DIALOG_TRACK_INFO);
	}
}
