/*
 * Bundles a main-looper Handler, a fixed interval of 1000 ms, the Runnable to repeat, and a
 * running flag.
 */
package com.selrelio.jibreen.maha;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds what a screen needs to repeat a progress update every second on the main thread: the
 * handler, the interval, the callback and whether it is posted. The screen starts and stops it.
 */
public class ProgressTicker {
	/**
	 * Bound to the main looper, so the runnable runs on the UI thread whichever thread posts it.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final int interval = 1000;
	public final Runnable runnable;
	/**
	 * Nothing here changes it; it only records whether the runnable is posted.
	 */
	public boolean running;

	public ProgressTicker(Runnable runnable) {
		this.runnable = runnable;
	}
}
