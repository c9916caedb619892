/*
 * Both references are kept until run is called, so the activity stays reachable while the runnable
 * waits.
 */
package com.selrelio.jibreen.maha;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity from an intent when run, so the start can be posted for later.
 */
public class IntentRunnable implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public IntentRunnable(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public void run() {
		activity.startActivity(intent);
	}
}
