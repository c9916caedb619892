/*
 * Receives the ringtone service's success and error broadcasts for the Podcast14415 activity,
 * which registers it in onStart and unregisters it in onStop; both actions are accepted and
 * neither changes any state.
 */
package com.selrelio.jibreen.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14415$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast14415 activity;
	
	public Podcast14415$SetRingtoneReceiver(Podcast14415 listener) {
		activity = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

        if ("com.selrelio.jibreen.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do.
        } else if ("com.selrelio.jibreen.maha.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do.
        }
	}
}
