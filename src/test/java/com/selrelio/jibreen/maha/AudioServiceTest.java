/*
 * Drives AudioService and SoundboardService under Robolectric through shadowed MediaPlayer
 * instances that each report a 2000 ms length. The tests check the broadcasts, audio focus
 * requests and notifications these services produce. Each test starts a service with start(),
 * sends action intents with send(), moves the main looper clock with idleFor(), and reads back
 * broadcasts as short strings from events(). events() also clears the broadcasts it reads, so each
 * check sees only what happened since the previous one. The players list records every shadow
 * player in creation order, so its size and indexes show whether a service reused a player or
 * replaced it.
 */
package com.selrelio.jibreen.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.selrelio.jibreen.maha.";
	/**
	 * Extras in both directions are keyed by X plus a bare name, for example X + "TRACK_INDEX".
	 */
	private static final String X = P + "extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener set in setUp; JUnit builds a new instance per test, so each
	 * test starts with an empty list.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private Playlist playlist;

	@Before
	public void setUp() {
		// MediaInfo(2000, 0) gives every data source a 2000 ms duration and no preparation delay,
		// so idleFor(2000) runs a track to completion.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		Host.reset();
		playlist = new PlaylistBuilder(app).setPath("Podcast14415/podcast_playlist_500367_495624_14415").build();
	}

	/**
	 * Idling after reset() lets queued work settle before a test sends its first command, so
	 * events() then holds only that command's broadcasts.
	 */
	private <T extends AudioService> T start(Class<T> cls) {
		T service = Robolectric.buildService(cls).create().get();
		service.setPlaylist(playlist);
		service.reset();
		Host.idle();
		return service;
	}

	/**
	 * A negative index sends the bare action, as pause, stop and skip need; otherwise track index
	 * and player type 2 are attached, and events() expects type 2 back on state broadcasts.
	 */
	private static void send(AudioService service, String action, int index) {
		Intent intent = new Intent(action);
		if (index >= 0) {
			intent.putExtra(X + "TRACK_INDEX", index);
			intent.putExtra(X + "PLAYER_TYPE", 2);
		}
		// Calls onStartCommand directly instead of going through startService, then idles so the
		// broadcasts the command queued are recorded.
		service.onStartCommand(intent, 0, 1);
		Host.idle();
	}

	/**
	 * For example, idleFor(1000) after starting track 0 yields one "POS 1000 episode1.wav" entry.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The service's broadcasts since the last call: "Playing@1" (state@item), "TRACK 1", "POS ms uri", "ERROR msg". */
	private List<String> events() {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Service broadcasts lose their prefix here; any action still starting with P comes
			// from elsewhere in the app and is skipped.
			String a = i.getAction().replace(P + "broadcast.", "");
			if (a.startsWith(P)) {
				continue;
			}
			assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
			if (a.equals("STATE_CHANGED")) {
				assertEquals(2, i.getIntExtra(X + "PLAYER_TYPE", 0));
				AudioItem item = i.getParcelableExtra(X + "CURRENT_ITEM");
				int k = playlist.indexOf(item.getUri());
				out.add(i.getStringExtra(X + "STATE") + "@" + (k < 0 ? item.getUri() : k));
			} else if (a.equals("TRACK_CHANGED")) {
				out.add("TRACK " + i.getIntExtra(X + "TRACK_INDEX", -1));
			} else if (a.equals("POSITION_CHANGED")) {
				out.add("POS " + i.getIntExtra(X + "SEEK_POSITION", -1) + " " + i.getStringExtra(X + "FILE"));
			} else if (a.equals("ERROR")) {
				out.add("ERROR " + i.getStringExtra(X + "ERROR_MESSAGE"));
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return out;
	}

	private List<String> states() {
		List<String> out = events();
		// Position ticks depend on timing, so state checks drop them.
		out.removeIf(e -> e.startsWith("POS"));
		return out;
	}

	private List<String> tracks() {
		List<String> out = events();
		out.removeIf(e -> !e.startsWith("TRACK"));
		return out;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private ShadowAudioManager audio() {
		return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
	}

	@Test
	public void playsAssetAndRemoteItemsWithBroadcastsAndNotification() {
		AudioService s = start(AudioService.class);
		send(s, s.getPlayAction(), 0);
		assertEquals(Arrays.asList("TRACK 0", "Preparing@0", "Playing@0", "POS 0 episode1.wav"), events());
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio().getLastAudioFocusRequest().durationHint);
		assertTrue(shadowOf(notifications().getNotification(1)).getContentText().toString()
				.startsWith("Episode 1: Welcome ("));
		idleFor(1000);
		assertEquals(Arrays.asList("POS 1000 episode1.wav"), events());

		// Index 1 is a remote item; the SEEK_TO of 700 appears as the first position broadcast,
		// "POS 700 " + url.
		String url = playlist.getUri(1);
		s.reset();
		Intent play = new Intent(s.getPlayAction()).putExtra(X + "TRACK_INDEX", 1).putExtra(X + "SEEK_TO", 700);
		s.onStartCommand(play.putExtra(X + "PLAYER_TYPE", 2), 0, 1);
		Host.idle();
		assertEquals(Arrays.asList("TRACK 1", "Preparing@1", "Playing@1", "POS 700 " + url), events());
		assertEquals(DataSource.toDataSource(url), players.get(1).getDataSource());
		// The first player ends in END, and a second player has been created for the URL.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// Stopping removes every notification and abandons focus with the service as listener; the
		// later 2000 ms idle confirms position broadcasts have stopped.
		send(s, s.getStopAction(), -1);
		assertEquals(Arrays.asList("Stopped@1"), events());
		assertEquals(0, notifications().size());
		assertSame(s, audio().getLastAbandonedAudioFocusListener());
		idleFor(2000);
		assertEquals(0, events().size());
	}

	@Test
	public void pauseResumesOnPlayAndRewindSeeks() {
		AudioService s = start(AudioService.class);
		send(s, s.getPlayAction(), 0);
		idleFor(500);
		events();
		// Notification 2 replaces notification 1 while paused, and no position broadcasts arrive
		// during the 3000 ms idle.
		send(s, s.getPauseAction(), -1);
		assertEquals(Arrays.asList("Paused@0"), events());
		assertNotNull(notifications().getNotification(2));
		assertNull(notifications().getNotification(1));
		assertSame(s, audio().getLastAbandonedAudioFocusListener());
		idleFor(3000);
		assertEquals(0, events().size());

		send(s, s.getPlayAction(), 0);
		assertEquals(Arrays.asList("Playing@0", "POS 500 episode1.wav"), events());
		// Play on the paused track resumes at 500 ms on the same player; no new one is created.
		assertEquals(1, players.size());
		assertNotNull(notifications().getNotification(1));
		send(s, s.getRewindAction(), -1);
		assertEquals(0, s.getPosition());
	}

	@Test
	public void nextPrevAndCompletionFollowRepeatAndShuffle() {
		AudioService s = start(AudioService.class);
		s.setAutoPlay(true);
		send(s, s.getPlayAction(), 0);
		send(s, s.getNextAction(), -1);
		send(s, s.getPrevAction(), -1);
		send(s, s.getPrevAction(), -1);
		// The second prev, at index 0, broadcasts no track change, so the trace is 0, 1, 0 rather
		// than 0, 1, 0, 0.
		assertEquals(Arrays.asList("TRACK 0", "TRACK 1", "TRACK 0"), tracks());

		// With autoplay on and repeat OFF, finishing track 1 advances to 2, and finishing the last
		// track stops at index 2 instead of wrapping.
		s.setRepeatMode(RepeatMode.OFF);
		send(s, s.getPlayAction(), 1);
		idleFor(2000);
		assertEquals(Arrays.asList("TRACK 1", "TRACK 2"), tracks());
		idleFor(2000);
		assertEquals(Arrays.asList("Stopped@2"), states());
		assertEquals(2, s.getTrackIndex());

		s.setRepeatMode(RepeatMode.ONE_TRACK);
		send(s, s.getPlayAction(), 2);
		events();
		int made = players.size();
		idleFor(2000);
		assertEquals(Arrays.asList("Preparing@2", "Playing@2"), states());
		// ONE_TRACK replays track 2 with one new player and without a TRACK broadcast.
		assertEquals(made + 1, players.size());

		s.setRepeatMode(RepeatMode.ALL_TRACKS);
		idleFor(2000);
		// ALL_TRACKS wraps from the last track back to index 0.
		assertEquals(Arrays.asList("TRACK 0", "Preparing@0", "Playing@0"), states());

		playlist.setShuffleMode(ShuffleMode.SHUFFLE);
		send(s, s.getSkipAction(), -1);
		assertTrue(s.getTrackIndex() > 0);
	}

	@Test
	public void downloadedRemoteItemPlaysFromTheCachedFile() throws Exception {
		AudioService s = start(AudioService.class);
		String url = playlist.getUri(2);
		File file = new File(app.getFilesDir(), "episode3.wav");
		java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
		AudioCacheService cache = Host.service(AudioCacheService.class);
		// Setting the item path and the downloaded flag makes the player read the local file,
		// while broadcasts still name the URL.
		cache.setItemPath(url, file.getPath());
		cache.setDownloaded(url, true);
		send(s, s.getPlayAction(), 2);
		assertEquals(Arrays.asList("TRACK 2", "Preparing@2", "Playing@2", "POS 0 " + url), events());
		assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
	}

	@Test
	public void soundboardActions() {
		SoundboardService s = start(SoundboardService.class);
		send(s, SoundboardService.ACTION_PLAY, 0);
		// 3 is AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, unlike the AUDIOFOCUS_GAIN the
		// playlist service requests.
		assertEquals(3, audio().getLastAudioFocusRequest().durationHint);
		idleFor(500);
		events();
		send(s, SoundboardService.ACTION_PLAY, 0);
		// Playing the same track again restarts it from 0 on the same player, with a fresh
		// Preparing.
		assertEquals(0, players.get(0).getPendingSeek());
		assertEquals(Arrays.asList("Preparing@0", "Playing@0", "POS 0 episode1.wav"), events());

		send(s, SoundboardService.ACTION_PAUSE, -1);
		send(s, SoundboardService.ACTION_PAUSE_IF_PLAYING, -1);
		send(s, SoundboardService.ACTION_PLAY_IF_PAUSED, -1);
		send(s, SoundboardService.ACTION_PLAY_IF_PAUSED, -1);
		send(s, SoundboardService.ACTION_PAUSE_IF_PLAYING, -1);
		send(s, SoundboardService.ACTION_SKIP, -1);
		send(s, SoundboardService.ACTION_STOP, -1);
		send(s, SoundboardService.ACTION_PLAY_IF_PAUSED, -1);
		// Trace: PAUSE gives Paused; PAUSE_IF_PLAYING while paused does nothing; PLAY_IF_PAUSED
		// gives Playing; a second one does nothing; PAUSE_IF_PLAYING gives Paused; SKIP moves to
		// track 1; STOP gives Stopped; PLAY_IF_PAUSED after a stop does nothing.
		assertEquals(Arrays.asList("Paused@0", "Playing@0", "Paused@0", "TRACK 1", "Preparing@1", "Playing@1",
				"Stopped@1"), states());

		String url = "http://localhost:8000/clip.wav";
		// ACTION_URL takes its URI from the intent data, so it can play an item outside the
		// playlist.
		Intent intent = new Intent(SoundboardService.ACTION_URL, Uri.parse(url));
		s.onStartCommand(intent, 0, 1);
		Host.idle();
		assertEquals(Arrays.asList("Preparing@" + url, "Playing@" + url), states());
		assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
		send(s, SoundboardService.ACTION_URL, -1);
		assertEquals(Arrays.asList("ERROR No URL to play"), events());
	}

	@Test
	public void refusedFocusAndPlayerErrorsReachTheErrorBroadcast() {
		AudioService s = start(AudioService.class);
		audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		send(s, s.getPlayAction(), 0);
		assertEquals(Arrays.asList("ERROR Audio focus was not granted"), events());
		// A refused focus request creates no player and leaves the service Stopped.
		assertEquals(0, players.size());
		assertEquals(PlayerState.Stopped, s.getState());

		audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		send(s, s.getPlayAction(), 0);
		events();
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// The player error text carries the what and extra codes, here 1 and -1004, and the
		// notification is removed.
		assertEquals(Arrays.asList("ERROR Media player error (what 1, extra -1004)", "Stopped@0"), events());
		assertEquals(0, notifications().size());

		// The shadow throws this IOException when the data source is set, and its message ends the
		// error broadcast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("refused"));
		send(s, s.getPlayAction(), 1);
		assertEquals(Arrays.asList("TRACK 1", "ERROR Unable to play " + playlist.getUri(1) + ": refused",
				"Stopped@1"), events());
		// The playlist has three items, so index 9 gives an error and no TRACK broadcast.
		send(s, s.getPlayAction(), 9);
		assertEquals(Arrays.asList("ERROR No track at index 9"), events());
	}
}
