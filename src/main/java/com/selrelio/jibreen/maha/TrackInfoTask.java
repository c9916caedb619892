package com.selrelio.jibreen.maha;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Common base of the background tasks that read a track's details into a
 * Bundle; Podcast14415 keeps the running one so it can cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Bundle> {
}
