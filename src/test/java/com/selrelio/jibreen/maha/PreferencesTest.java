/*
 * Checks that the default play mode preference decides what an episode's play button starts. An
 * episode is played under the initial stream default and must start the audio service. The episode
 * is then paused and stopped, and the settings screen switches the list preference to download;
 * both its summary and the static getter must follow. Last, the same episode controller is brought
 * back through restart, start and resume, so that restart follows a real stop, and its next click
 * must start the downloader.
 */
package com.selrelio.jibreen.maha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Returns the short class name of the most recent started service; with no service started the
	 * list is empty and index -1 throws.
	 */
	private static String lastStarted() {
		List<Intent> started = shadowOf(Host.app()).getAllStartedServices();
		return started.get(started.size() - 1).getComponent().getShortClassName();
	}

	@Test
	public void playModeListShowsChoiceAndEpisodePlaysInIt() {
		Host.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The playlist is installed before the episode activity is built, because TRACK_INDEX 1 in
		// its intent indexes into this current playlist.
		Podcast14415_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder("Podcast14415/podcast_playlist_500367_495624_14415", Host.app()).build());
		ActivityController<Podcast14415_Episode> episode = Robolectric.buildActivity(Podcast14415_Episode.class,
				new Intent(Host.app(), Podcast14415_Episode.class).putExtra("TRACK_INDEX", 1)).setup();
		Host.idle();
		episode.get().findViewById(R.id.play).performClick();
		assertEquals(".AudioService", lastStarted());
		episode.pause().stop();

		PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
		ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
		// The summary and getter are read only after idling, so the new value is checked as the
		// screen shows it.
		mode.setValue("DOWNLOAD");
		Host.idle();
		assertEquals("Download", mode.getSummary());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

		// Resumes the stopped episode, so the second click goes through an activity that must read
		// the preference changed above.
		episode.restart().start().resume();
		Host.idle();
		episode.get().findViewById(R.id.play).performClick();
		assertEquals(".FileDownloader", lastStarted());
	}
}
