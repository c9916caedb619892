/*
 * Handles playlist manager broadcasts for the Podcast14415 activity. A load or an expansion takes
 * the manager's current playlist, turns repeat off while keeping the activity's shuffle mode,
 * syncs it into the audio service and rebinds the list. A failed load starts an expansion instead,
 * and an expansion error stops the refresh spinner.
 */
package com.selrelio.jibreen.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14415$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast14415 activity;

	public Podcast14415$PlaylistManagerReceiver(Podcast14415 listener) {
		activity = listener;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it tells whether the service had
            // no playlist or was on the old one and should therefore be given the new one.
            boolean inPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().contains(activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            // Read before the playlist is replaced, so the old playlist's shuffle mode carries
            // over; with no playlist yet it is the service's default or sequential.
            ShuffleMode shuffleMode = activity.currentShuffleMode();

            Playlist playlist = Podcast14415_PlaylistManager.getCurrentPlaylist();

            // A null current playlist leaves the activity's playlist, list and service unchanged.
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // May copy the service's current track and repeat mode onto the new playlist
                // before the list is bound to it.
                activity.syncServicePlaylist(activity.playlist);
                activity.bindListAdapter(activity.getListView());
                // Saved right after a load; the expanded branch below does not save, because
                // expandPlaylist already asks the manager to save after expanding.
                activity.savePlaylist();

                if (inPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }

                activity.invalidateOptionsMenu();
            }
        } else if ("com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A saved playlist that could not be loaded is rebuilt from the resource arrays, and
            // the result comes back as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean inPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().contains(activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.currentShuffleMode();

            Playlist playlist = Podcast14415_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.bindListAdapter(activity.getListView());

                if (inPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }

                activity.invalidateOptionsMenu();
            }

            // Runs whether or not a playlist came back, so the spinner shown by expandPlaylist
            // always stops.
            activity.hideRefreshProgress();
        } else if ("com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
        } else if ("com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws IllegalArgumentException for a name that is not an ExpandStatus
                // constant; only ERROR_EXPANDING has an effect.
                ExpandStatus status = ExpandStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                } // switch
            } // statusName
        }
    }
}
