/*
 * Static action bar helpers that the screens call in sequence. getThemeId finds a label resource
 * through the package manager, getThemeTitle turns it into a string, and applyTheme sets that
 * string as the title. The remaining methods set display options and send the home item to
 * finish().
 */
package com.selrelio.jibreen.maha;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the screens. A screen's "theme id" is the label resource of its
 * manifest entry (or of the application), and its title is that label or the app name.
 */
public final class ActionBarHelper {
	private ActionBarHelper() {
	}

	/**
	 * Looks up the label of the calling activity's own manifest entry, using its runtime class
	 * name.
	 */
	public static int getThemeId(Activity activity) {
		return getThemeId(activity, activity.getClass().getName());
	}

	/** The label resource of the named activity, else the application's; -1 when not found. */
	@SuppressWarnings("deprecation")
	public static int getThemeId(Activity activity, String className) {
		// The component is built from the activity's package and className, so className must be a
		// fully qualified activity declared in the manifest; otherwise NameNotFoundException gives
		// -1.
		try {
			ActivityInfo info = activity.getPackageManager()
					.getActivityInfo(new ComponentName(activity, className), 0);
			// A labelRes of 0 means the entry sets no label of its own, so the application's label
			// is used instead; that label may itself be 0.
			return info.labelRes != 0 ? info.labelRes : activity.getApplicationInfo().labelRes;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static String getThemeTitle(Activity activity, int id) {
		// Only positive ids are resolved, so 0 and the -1 from getThemeId both fall back to
		// app_name.
		return id > 0 ? activity.getString(id) : activity.getString(R.string.app_name);
	}

	public static void setup(ActionBar actionBar, boolean homeAsUp, String screenName) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		setTitle(actionBar, getThemeTitle(activity, themeId));
	}

	/** Hook for a themed action bar colour; the app has none. */
	public static void applyThemeColor(ActionBar actionBar, int themeId) {
	}

	/** Hook for menu items shared by all screens; the app has none. */
	public static void setupMenu(MenuInflater inflater, Menu menu, boolean showCommon) {
	}

	/** Home (up) finishes the screen; other items are left to the caller. */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		// android.R.id.home is the id the action bar gives its home/up button.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
