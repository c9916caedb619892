/*
 * Static factory with no instances; the caller owns the returned dialog and must show and dismiss
 * it.
 */
package com.selrelio.jibreen.maha;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the "please wait" dialog the screens show while they are busy.
 */
public final class DialogFactory {
	private DialogFactory() {
	}

	/** An indeterminate progress dialog with the please_wait message. */
	@SuppressWarnings("deprecation")
	public static Dialog create(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.please_wait));
		// Indeterminate mode shows a spinner instead of a percentage, because no progress value is
		// ever set.
		dialog.setIndeterminate(true);
		return dialog;
	}
}
