/*
 * Forwards audio cache service broadcasts to the Podcast14415 activity passed in at construction,
 * reading and changing that activity's package-visible fields directly. A status change redraws
 * the list. A finished or already-cached download of a track in the current playlist can start
 * playback when the broadcast asks for autoplay. Deletions of playlist tracks and errors show
 * toasts, and a load of the cache file named in the code starts a new CacheLoadTask. The activity
 * registers the receiver in onStart and unregisters it in onStop, so it runs only while the
 * activity is started.
 */
package com.selrelio.jibreen.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast14415$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose playlist, audioService, cacheLoadTask and list adapter every branch reads
	 * or changes; it is set once in the constructor and never replaced.
	 */
	final Podcast14415 activity;

	public Podcast14415$AudioCacheServiceReceiver(Podcast14415 listener) {
		activity = listener;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        // Dispatch is on the action string alone; a null action or one that matches no branch
        // falls through and changes nothing.
        String action = intent.getAction();

        if ("com.selrelio.jibreen.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The cast assumes the list adapter is a BaseAdapter; redrawing lets each row show the
            // new cache state.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.selrelio.jibreen.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // The source URI is the only link back to a track, so a missing or empty URI ends the
            // handling.
            String uri = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                // It stays -1 when there is no playlist or the URI is not in it, so downloads for
                // tracks of other playlists never start playback here.
                int itemIndex = -1;
                if (activity.playlist != null) {
                    itemIndex = activity.playlist.indexOf(uri);
                }
                if (itemIndex != -1) {
                    // Autoplay defaults to false, so a plain download only updates state; the
                    // activity's Download and play fallback puts true in its start intent.
                    final boolean startPlaying = intent.getBooleanExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", false);
                    if (startPlaying) {
                        // A bound service is first given this playlist and reset, so the track
                        // index in the play intent refers to this playlist; when not bound, the
                        // intent is still started and startAudioService binds afterwards.
                        if (activity.audioService != null) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.reset();
                            activity.audioService.setAutoPlay(true);
                        }

                        Intent playIntent = new Intent("com.selrelio.jibreen.maha.audio.action.PLAY", null,
                                activity, AudioService.class);
                        playIntent.putExtra("com.selrelio.jibreen.maha.extra.TRACK_INDEX", itemIndex);
                        // Player type 2 is the same value the activity puts in its own start and
                        // play intents.
                        playIntent.putExtra("com.selrelio.jibreen.maha.extra.PLAYER_TYPE", 2);
                        activity.startService(playIntent);
                        // Binding after the start; startAudioService does nothing when the service
                        // is already bound or a bind is pending.
                        activity.startAudioService();
                    }
                }
            }
        } else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                // The toast appears only when the deleted file belongs to a track of the current
                // playlist.
                boolean inPlaylist = activity.playlist != null? activity.playlist.indexOf(uri) != -1 : false;
                if (inPlaylist) {
                    Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
                // Only a load of this one cache file name reloads the index; loads of other files
                // are ignored.
                if (filename != null && filename.equals("Podcast14415_cache.dat")) {
                    // The field now holds the new task, so the task that onStop cancels is the
                    // most recent one.
                    activity.cacheLoadTask = new CacheLoadTask(activity);
                    if (activity.cacheLoadTask != null) {
                        activity.cacheLoadTask.execute();
                    }

                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

        } else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Nothing to do.
        } else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.ERROR".equals(action)) {
            // A missing or empty message shows nothing.
            String errorMessage = intent.getStringExtra("com.selrelio.jibreen.maha.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }

        }
    }
}
