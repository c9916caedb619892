/*
 * Exercises the Podcast14415_Episode screen against AudioService and AudioCacheService instances
 * taken from Host, with a local HttpServer that serves 3000-byte WAV bodies. setUp writes a
 * three-item playlist to Playlist.FILE_NAME and delivers a load intent to the playlist manager: an
 * asset, a remote item with metadata, and a bare remote item. Tests open the screen on a track,
 * act through views, menus and broadcasts, and then read text views, seek bars, toasts and
 * started-service intents. The started-service queue is cleared after setup and after each open,
 * so started() returns only intents caused by the test itself. The cache's item size for a track
 * holds the screen's saved playback position, which several tests check.
 */
package com.selrelio.jibreen.maha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	/**
	 * FD prefixes the downloader's broadcasts. ASSET is both the first item's URI and its cache
	 * key.
	 */
	static final String X = "com.selrelio.jibreen.maha.", FD = X + "FileDownloader.broadcast.", ASSET = "episode1.wav";
	HttpServer server;
	String remote, fresh;
	Podcast14415_Episode ep;
	AudioCacheService cache;
	AudioService audio;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// AsyncTasks run inline, so download work finishes before the next line of a test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 takes any free port; the chosen port is read back to build the remote URIs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers with 3000 bytes, which is the file length the download-then-play
		// check expects.
		server.createContext("/", x -> {
			x.getResponseHeaders().add("Content-Type", "audio/wav");
			x.sendResponseHeaders(200, 3000);
			x.getResponseBody().write(new byte[3000]);
			x.close();
		});
		server.start();
		remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/e2.wav";
		fresh = remote.replace("e2", "e3");
		OutputStream out = Host.app().openFileOutput(Playlist.FILE_NAME, 0);
		// The second item's duration of 90 seconds later shows as "1:30" and as a seek bar maximum
		// of 90000 ms; the current timestamp goes into the file with it.
		out.write(("{id:'Podcast14415/p',timestamp:" + System.currentTimeMillis() + ",items:[{uri:'" + ASSET
				+ "',title:One,source:ASSET},{uri:'" + remote + "',title:Two,description:'Desc two',source:REMOTE,"
				+ "date:'2024-01-15',duration:90},{uri:'" + fresh + "',title:Three,source:REMOTE}]}").getBytes());
		out.close();
		Host.deliver(new Intent(Podcast14415_PlaylistManager.ACTION_LOAD, null, Host.app(), Podcast14415_PlaylistManager.class)
				.putExtra(Podcast14415_PlaylistManager.EXTRA_FILENAME, Playlist.FILE_NAME));
		cache = Host.service(AudioCacheService.class);
		audio = Host.service(AudioService.class);
		shadowOf(Host.app()).clearStartedServices();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void open(int track) {
		// The track index travels under the bare key "TRACK_INDEX", not under the X-prefixed extra
		// name.
		ep = Robolectric.buildActivity(Podcast14415_Episode.class,
				new Intent(Host.app(), Podcast14415_Episode.class).putExtra("TRACK_INDEX", track)).setup().get();
		Host.idle();
		shadowOf(Host.app()).clearStartedServices();
	}

	private String text(int id) {
		return ((TextView) ep.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		ep.findViewById(id).performClick();
		// Clicks queue service intents; running them here lets assertions see the service's new
		// state.
		Host.runServices();
	}

	private void menu(int id) {
		shadowOf(ep).clickMenuItem(id);
		Host.runServices();
	}

	private void item(int id) {
		// The screen must report the context item as handled.
		assertTrue(ep.onContextItemSelected(new RoboMenuItem(id)));
		Host.idle();
	}

	private Intent started() {
		return shadowOf(Host.app()).getNextStartedService();
	}

	/**
	 * Mimics a finished download without the network: an empty file at the cache's generated path,
	 * recorded and marked downloaded.
	 */
	private File downloaded(String uri) throws Exception {
		File file = new File(cache.generatePath(uri));
		file.getParentFile().mkdirs();
		file.createNewFile();
		cache.setItemPath(uri, file.getPath());
		cache.setDownloaded(uri, true);
		return file;
	}

	/**
	 * Returns the context menu's item ids for the play button, for example "[11, 12, 14]".
	 */
	private String offered() {
		ContextMenuBuilder menu = new ContextMenuBuilder(ep);
		ep.onCreateContextMenu(menu, ep.findViewById(R.id.play), null);
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			ids.add(menu.getItem(i).getItemId());
		}
		return ids.toString();
	}

	private String visible() {
		List<String> titles = new ArrayList<>();
		android.view.Menu menu = new RoboMenu(ep);
		ep.onCreateOptionsMenu(menu);
		// Titles are collected only after onPrepareOptionsMenu, because that call decides
		// visibility.
		ep.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle() + "");
			}
		}
		return titles.toString();
	}

	private void send(Intent intent) {
		// Every broadcast carries remote as FROM_URI, so a screen showing track 1 treats it as
		// about its own item.
		Host.app().sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "extra.FROM_URI", remote));
		Host.idle();
	}

	@Test
	public void showsTrackWithCacheStateAndSavedPosition() {
		cache.setStatus(remote, CacheState.DOWNLOADED);
		// An item size of 30000 shows up as the saved position: "0:30" and progress 30000.
		cache.setItemSize(remote, 30000);
		Host.idle();
		open(1);
		assertEquals("Two", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
		assertEquals("Jan 15, 2024", text(R.id.date_text));
		assertEquals("Desc two", text(R.id.description_text));
		assertEquals("1:30", text(R.id.time_total));
		assertEquals(90000, ((SeekBar) ep.findViewById(R.id.seekbar)).getMax());
		assertEquals("Downloaded", text(R.id.status_text));
		assertEquals("0:30", text(R.id.time_current));
		assertEquals(30000, ((SeekBar) ep.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void playPlaysAssetOrCachedFileAtOnceStreamsOrDownloadsThenPlays() throws Exception {
		open(0);
		// Clicking without running services lets the queued PLAY intent be inspected first.
		ep.findViewById(R.id.play).performClick();
		Intent play = shadowOf(Host.app()).peekNextStartedService();
		assertEquals(X + "audio.action.PLAY", play.getAction());
		assertEquals(0, play.getIntExtra(X + "extra.TRACK_INDEX", -1));
		Host.runServices();
		assertTrue(audio.isPlaying());
		assertEquals(ASSET, audio.getCurrentItem().getUri());
		click(R.id.pause);
		assertTrue(audio.isPaused());

		downloaded(remote);
		open(1);
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(remote, audio.getCurrentItem().getUri());
		assertTrue(audio.isPlayingFile());

		open(2);
		click(R.id.play);
		assertTrue(audio.isPlaying() && audio.isStreaming());
		assertEquals(fresh, audio.getCurrentItem().getUri());

		// In DOWNLOAD mode with external storage unavailable, play only shows a toast. Once
		// storage is mounted, play downloads the 3000 bytes and then plays the file.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		click(R.id.pause);
		open(2);
		click(R.id.play);
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.id.play);
		assertEquals(3000, new File(cache.getPath(fresh)).length());
		assertTrue(audio.isPlaying());
		assertEquals(fresh, audio.getCurrentItem().getUri());
		assertTrue(audio.isPlayingFile());
	}

	@Test
	public void seekBarDragSeeksServiceAndSavesPosition() {
		open(0);
		click(R.id.play);
		SeekBar bar = (SeekBar) ep.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// While the bar is dragged, progress 1500 already shows as "0:01"; releasing it seeks the
		// service and saves 1500 as the item size.
		drag.onProgressChanged(bar, 1500, true);
		assertEquals("0:01", text(R.id.time_current));
		drag.onStopTrackingTouch(bar);
		Host.idle();
		assertEquals(1500, audio.getPosition());
		assertEquals(1500, cache.getItemSize(ASSET));
		// Dragging another track's bar leaves the playing track where it is.
		open(1);
		bar = (SeekBar) ep.findViewById(R.id.seekbar);
		drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 500, true);
		drag.onStopTrackingTouch(bar);
		Host.idle();
		// A drag on a track that isn't playing leaves the player's position alone, and the remote
		// item stays "Not downloaded".
		assertTrue(audio.getPosition() >= 1500);
		assertEquals("Not downloaded", text(R.id.status_text));
	}

	@Test
	public void optionsMenuItems() throws Exception {
		open(1);
		Podcast14415_Episode second = ep;
		menu(R.id.goto_current_track);
		assertEquals("no current track", ShadowToast.getTextOfLatestToast());
		// Not followed by runServices, so started() can read the queued FileDownloader intent.
		shadowOf(ep).clickMenuItem(R.id.download);
		Intent get = started();
		assertEquals(FileDownloader.class.getName(), get.getComponent().getClassName());
		assertEquals(remote, get.getStringExtra(X + "extra.FROM_URI"));
		cache.setStatus(remote, CacheState.DOWNLOADING);
		shadowOf(ep).clickMenuItem(R.id.cancel_download);
		assertEquals(X + "FileDownloader.action.CANCEL", started().getAction());
		File file = downloaded(remote);
		// Once the item is downloaded, the options menu offers Delete and no longer shows download
		// or cancel.
		assertEquals("[Delete, Rewind, Stop, Preferences]", visible());
		menu(R.id.delete);
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(remote));
		menu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(ep).getNextStartedActivity().getComponent().getClassName());

		open(0);
		click(R.id.play);
		audio.seekTo(1500);
		menu(R.id.rewind);
		assertEquals(0, audio.getPosition());
		// Rewind resets both the player position and the saved position to 0.
		assertEquals(0, cache.getItemSize(ASSET));
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, audio.getState());
		// Returns to the earlier screen for track 1; go-to-current-track then shows track 0,
		// "One".
		ep = second;
		menu(R.id.goto_current_track);
		assertEquals("One", text(R.id.title_text));
		// Opened with no track: the menu and the cache's broadcasts find no item to act on.
		ep = Robolectric.buildActivity(Podcast14415_Episode.class).setup().get();
		Host.idle();
		assertEquals("[Rewind, Stop, Go to current track, Preferences]", visible());
		cache.setStatus(remote, CacheState.DOWNLOADING);
		Host.idle();
	}

	@Test
	public void contextMenuOffersAndRunsItsItems() throws Exception {
		open(1);
		// Ids 11 and 12 start services with AUTOPLAY true and false. While downloading only 13, a
		// cancel, is offered. 14 streams the item.
		assertEquals("[11, 12, 14]", offered());
		item(11);
		assertTrue(started().getBooleanExtra(X + "extra.AUTOPLAY", false));
		item(12);
		assertFalse(started().getBooleanExtra(X + "extra.AUTOPLAY", true));
		cache.setStatus(remote, CacheState.DOWNLOADING);
		assertEquals("[13]", offered());
		item(13);
		assertEquals(X + "FileDownloader.action.CANCEL", started().getAction());
		cache.setStatus(remote, CacheState.CANCELLED);
		item(14);
		Host.runServices();
		assertTrue(audio.isPlaying() && audio.isStreaming());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// While playing, 16, 17 and 18 are added: 18 rewinds, 16 pauses and 17 stops, and 15
		// resumes from pause.
		assertEquals("[11, 12, 14, 16, 17, 18]", offered());
		item(18);
		assertEquals(0, audio.getPosition());
		item(16);
		Host.runServices();
		assertTrue(audio.isPaused());
		item(15);
		Host.runServices();
		assertTrue(audio.isPlaying());
		item(17);
		Host.runServices();
		assertEquals(PlayerState.Stopped, audio.getState());
		File file = downloaded(remote);
		// For a downloaded item only 15 and 19 remain, and 19 deletes the file.
		assertEquals("[15, 19]", offered());
		item(19);
		assertFalse(file.exists());
	}

	@Test
	public void followsDownloadCacheAndPlayerBroadcasts() {
		open(1);
		ProgressBar bar = (ProgressBar) ep.findViewById(R.id.download_progress);
		String shown = text(R.id.status_text);
		Host.app().sendBroadcast(new Intent(FD + "PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(X + "extra.FROM_URI", fresh).putExtra(X + "extra.PROGRESS_BYTES", 1024L).putExtra(X + "extra.TOTAL_BYTES", 4096L));
		Host.idle();
		// A progress broadcast for another URI leaves the status and the progress bar unchanged.
		assertEquals(shown, text(R.id.status_text));
		assertEquals(View.GONE, bar.getVisibility());
		cache.setStatus(remote, CacheState.DOWNLOADING);
		Host.idle();
		assertEquals("Downloading", text(R.id.status_text));
		send(new Intent(FD + "ERROR").putExtra(X + "extra.ERROR_MESSAGE", "HTTP 404"));
		assertEquals(CacheState.ERROR, cache.getStatus(remote));
		assertEquals("Error: HTTP 404", text(R.id.status_text));
		cache.setStatus(remote, CacheState.DOWNLOADING);
		Host.idle();
		send(new Intent(FD + "PROGRESS").putExtra(X + "extra.PROGRESS_BYTES", 1024L).putExtra(X + "extra.TOTAL_BYTES", 4096L));
		// 1024 and 4096 bytes read as "1.0 kB of 4.1 kB", while the bar counts whole units, max 4
		// and progress 1.
		assertEquals("Downloading 1.0 kB of 4.1 kB", text(R.id.status_text));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(4, bar.getMax());
		assertEquals(1, bar.getProgress());
		send(new Intent(FD + "DOWNLOADED").putExtra(X + "extra.TO_PATH", "/x"));
		assertEquals("Downloaded", text(R.id.status_text));
		assertEquals(View.GONE, bar.getVisibility());
		send(new Intent(FD + "CANCELLED"));
		assertEquals("Download cancelled", text(R.id.status_text));
		send(new Intent(X + "AudioCache.broadcast.DELETED"));
		assertEquals("Deleted", text(R.id.status_text));
		assertEquals("downloaded file deleted", ShadowToast.getTextOfLatestToast());
		// The "Deleted" status is cleared after a delay, so it is empty once 4500 ms have passed.
		ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
		assertEquals("", text(R.id.status_text));

		click(R.id.play);
		assertEquals(View.VISIBLE, ep.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, ep.findViewById(R.id.play).getVisibility());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		int position = ((SeekBar) ep.findViewById(R.id.seekbar)).getProgress();
		assertTrue(position >= 1000);
		// While playing, the screen saves the seek bar progress as the item size.
		assertEquals(position, cache.getItemSize(remote));
		// A prev sent straight to the service still updates the open screen's title to the new
		// track.
		Host.deliver(new Intent(audio.getPrevAction(), null, Host.app(), AudioService.class));
		Host.idle();
		assertEquals("One", text(R.id.title_text));
	}

	@Test
	public void reopenedScreenShowsTheSavedPositionAndPlaysFromIt() {
		open(0);
		click(R.id.play);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		click(R.id.pause);
		int saved = cache.getItemSize(ASSET);
		assertTrue(saved >= 1000);
		open(0);
		// A reopened screen shows the paused state and the saved position, and play passes that
		// position as SEEK_TO.
		assertEquals("Paused", text(R.id.status_text));
		assertEquals(saved, ((SeekBar) ep.findViewById(R.id.seekbar)).getProgress());
		ep.findViewById(R.id.play).performClick();
		assertEquals(saved, shadowOf(Host.app()).peekNextStartedService().getIntExtra(X + "extra.SEEK_TO", -1));
		Host.runServices();
		assertTrue(audio.getPosition() >= saved);
		// Once stopped, the bar is sized by the length the player learned, so the position isn't clamped.
		click(R.id.pause);
		saved = cache.getItemSize(ASSET);
		menu(R.id.stop);
		open(0);
		SeekBar bar = (SeekBar) ep.findViewById(R.id.seekbar);
		// After a stop the bar maximum is the player-learned 2000 ms, giving for example
		// "1000/2000 0:02".
		assertEquals(saved + "/2000 0:02", bar.getProgress() + "/" + bar.getMax() + " " + text(R.id.time_total));
		ep.findViewById(R.id.play).performClick();
		assertEquals(saved, shadowOf(Host.app()).peekNextStartedService().getIntExtra(X + "extra.SEEK_TO", -1));
	}

	@Test
	public void statusFollowsThePlayer() {
		open(0);
		click(R.id.play);
		click(R.id.pause);
		assertEquals("Paused", text(R.id.status_text));
		click(R.id.play);
		assertEquals("Playing", text(R.id.status_text));
		menu(R.id.stop);
		// Stopping clears the status, and a reopened screen shows none either.
		assertEquals("", text(R.id.status_text));
		open(0);
		assertEquals("", text(R.id.status_text));
	}
}
