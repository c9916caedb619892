package com.selrelio.jibreen.maha;

import android.content.Context;
import android.content.Intent;

/**
 * The share menu item's provider: ActionBarSherlock's, under the short names the screens call,
 * a(String) for the share history file and a(Intent) for the intent to share.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	public void a(String historyFile) {
		setShareHistoryFileName(historyFile);
	}

	public void a(Intent intent) {
		setShareIntent(intent);
	}
}
