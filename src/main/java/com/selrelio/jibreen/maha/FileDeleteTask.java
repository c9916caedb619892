/*
 * Works in two steps: the background step deletes the file and checks for it, and the main-thread
 * step passes the outcome to the callback.
 */
package com.selrelio.jibreen.maha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at params[0] off the main thread and hands whether it is gone to a
 * DeleteItemCallback on the main thread.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteItemCallback callback;

	public FileDeleteTask(DeleteItemCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// A null, missing or empty path counts as a failed delete and never touches the file
		// system.
		if (params == null || params.length == 0 || params[0] == null || params[0].length() == 0) {
			return Boolean.FALSE;
		}
		File file = new File(params[0]);
		file.delete();
		// Success means the file is gone, so a file that was already absent also counts as
		// deleted.
		return Boolean.valueOf(!file.exists());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onResult(result != null && result.booleanValue());
		}
	}
}
