/*
 * Applies audio service broadcasts to the Podcast14415 activity's screen, but only while the
 * service's playlist is contained in the activity's playlist, which isCurrentPlaylistPlaying
 * checks on every broadcast. State changes redraw the list, position changes move the seek bar and
 * the current-time text, and errors replace the track title text through setStatusText.
 */
package com.selrelio.jibreen.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast14415$AudioServiceReceiver extends BroadcastReceiver {
	
	final Podcast14415 activity;
	
	public Podcast14415$AudioServiceReceiver(Podcast14415 listener) {
		activity = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
    	// Checked before the action is looked at, so every broadcast about another playlist is
    	// dropped, errors included.
    	boolean activeList = activity.isCurrentPlaylistPlaying();

    	if (activeList) {
            if ("com.selrelio.jibreen.maha.broadcast.STATE_CHANGED".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selrelio.jibreen.maha.broadcast.POSITION_CHANGED".equals(action)) {
                // If the activity is in the foreground, update the progress.
                boolean hasSeekBar = activity.seekBar != null;

                if (hasSeekBar) {
                    // Defaults to 0 when the extra is missing, which puts the seek bar and the
                    // time text back at the start.
                    int position = intent.getIntExtra("com.selrelio.jibreen.maha.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);

                    String timeText = TextFormatter.formatTime(position);
                    // Looked up once and cached on the activity; if the layout lacks the view it
                    // stays null and is looked up again on the next broadcast.
                    if (activity.currentTimeView == null) {
                        activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                    }

                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText(timeText);
                    }
                }
            } else if ("com.selrelio.jibreen.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.selrelio.jibreen.maha.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.selrelio.jibreen.maha.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selrelio.jibreen.maha.extra.ERROR_MESSAGE");
                // A null message leaves the title alone, but an empty one clears it.
                if (errorMessage != null) {
                    activity.setStatusText(errorMessage);
                }
            }
    	}
	}
}
