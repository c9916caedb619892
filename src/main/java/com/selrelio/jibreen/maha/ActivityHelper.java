/*
 * Static hooks that mirror the Activity lifecycle so screens can call them at each step; only
 * postIntent does any work.
 */
package com.selrelio.jibreen.maha;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks the screens call at each step (they have nothing to do in this app), and
 * postIntent, which runs a task on the main thread after the current message.
 */
public final class ActivityHelper {
	private ActivityHelper() {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void applyLayout(Activity activity, LinearLayout layout) {
	}

	public static void postIntent(Activity activity, Runnable runnable) {
		// A new Handler on the main looper queues the runnable at the end of the main message
		// queue, so even a call made on the main thread runs it later; the activity argument is
		// not used.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
