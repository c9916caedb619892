/*
 * Shows the podcast settings screen from an XML resource and keeps the summary of each list
 * setting equal to its chosen entry. The summary is refreshed on resume and after every change
 * while the screen is in the foreground. The static getDefaultPlayMode lets other code read the
 * stored play mode without opening the screen.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	/**
	 * Falls back to STREAM when nothing is stored. A stored string that is not a PlayMode name
	 * makes valueOf throw.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode result = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	if (null != prefs) {
    		result = PlayMode.valueOf(
    					prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name())
    				);
    	}
    	return result;
	}
    
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.podcast_prefs);
        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ActionBarHelper.setDisplayOptions(ab, true, false);
            ActionBarHelper.setTitle(ab, getString(R.string.app_name));
            ab.setHomeButtonEnabled(false);
        }
		// Kept so that onResume can set its summary, because the change listener fires only on
		// later edits.
		playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
        super.onResume();
		playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if ( prefs != null ) {
        	// Registered in onResume and removed in onPause, so summaries update only while the
        	// screen is visible; the two calls must stay paired.
        	prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys that do not belong to a list preference on this screen give null or another type
		// and are ignored.
		Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
             ListPreference listPreference = (ListPreference)preference;
             preference.setSummary(listPreference.getEntry());
        }
    }
    
    @Override
	protected void onStart() {
        super.onStart();
	}
    
    @Override
    protected void onStop() {
    	super.onStop();
        ActivityHelper.onStop(this);
    }

}
