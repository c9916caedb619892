/*
 * Prints the launcher screen for manual inspection and asserts nothing, so it passes whenever
 * setup and rendering throw no exception.
 */
package com.selrelio.jibreen.maha;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run by name (mvn -q test -Dtest=StartApp): sets up the launcher activity under
 * Robolectric and prints what its screen shows, the action bar title and each row's text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Podcast14415 activity = Robolectric.setupActivity(Podcast14415.class);
		Host.idle();
		System.out.println(activity.getSupportActionBar().getTitle());
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			View row = adapter.getView(i, null, list);
			String state = ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
			// The state text is shown in brackets only when text2 is non-empty, so rows without a
			// state print their title alone.
			System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
					+ (state.length() > 0 ? "  [" + state + "]" : ""));
		}
	}
}
