/*
 * Tests the episode list screen Podcast14415 end to end under Robolectric. The screen is built and
 * the services it starts are drained through Host, then the test drives context-menu items,
 * option-menu items and on-screen buttons. It checks each row's "title|status" text, the state of
 * the shared AudioService, and the cache status broadcasts. setUp binds both services before the
 * screen starts, so the screen and the test hold the same instances. serve() moves the saved
 * playlist onto a local HTTP server and restarts the screen, for the tests that really download.
 */
package com.selrelio.jibreen.maha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	/**
	 * Episode URIs as the shipped playlist stores them; serve() swaps their host and port to build
	 * ep2 and ep3.
	 */
	private static final String EP2 = "http://localhost:8000/episode2.wav";
	private static final String EP3 = "http://localhost:8000/episode3.wav";
	/**
	 * Prefix of the extra keys in cache status broadcasts; statuses() appends FILE and STATUS.
	 */
	private static final String X = "com.selrelio.jibreen.maha.extra.";
	private Podcast14415 a;
	private ActivityController<Podcast14415> controller;
	private HttpServer server;
	private String ep2, ep3;
	/**
	 * Holds the episode 3 response partway through until counted down; tearDown releases it so a
	 * waiting server handler can finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() {
		// Must come before the binds below, or instances cached by an earlier test would be
		// returned.
		Host.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 2000 ms duration with no preparation delay; the timing
		// tests depend on it, for example 2100 ms of playback running past the first track.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// AsyncTasks run inline on the calling thread, so their results are ready as soon as
		// execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Binding first means the screen connects to these same instances, which assertSame checks
		// later.
		Host.service(AudioCacheService.class);
		Host.service(AudioService.class);
		// Removes what the binds left in the started queue, so the first runServices sees only the
		// screen's own intents.
		shadowOf(Host.app()).clearStartedServices();
		a = start();
	}

	@After
	public void tearDown() {
		// Lets a held response finish before stop(0), which does not wait for exchanges in
		// progress.
		release.countDown();
		// Undoes the file-descriptor transform and metadata that the track-details test registers.
		DataSource.reset();
		if (server != null) {
			server.stop(0);
		}
	}

	private Podcast14415 start() {
		// setup() takes the screen through resume; draining services afterwards delivers its load
		// or expand request, so the playlist is ready.
		controller = Robolectric.buildActivity(Podcast14415.class).setup();
		Host.runServices();
		return controller.get();
	}

	/**
	 * getChildAt counts visible children, so i equals the list position only while the list is
	 * scrolled to the top; an empty status leaves a trailing "|".
	 */
	private String row(int i) {
		ListView lv = a.getListView();
		View v = lv.getChildAt(i);
		return ((TextView) v.findViewById(android.R.id.text1)).getText() + "|"
				+ ((TextView) v.findViewById(android.R.id.text2)).getText();
	}

	/**
	 * Builds the context menu a long press would show, with pos as both position and id and no
	 * target view.
	 */
	private ContextMenuBuilder menu(int pos) {
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		a.onCreateContextMenu(m, a.getListView(), new AdapterView.AdapterContextMenuInfo(null, pos, pos));
		return m;
	}

	private List<String> titles(int pos) {
		ContextMenuBuilder m = menu(pos);
		List<String> t = new ArrayList<>();
		for (int i = 0; i < m.size(); i++) {
			t.add(m.getItem(i).getTitle() + "");
		}
		return t;
	}

	/**
	 * Fails with the offered titles when the title is missing; the idle runs work the item posted,
	 * and run() also drains the services it started.
	 */
	private void select(int pos, String title) {
		ContextMenuBuilder m = menu(pos);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (title.equals(item.getTitle() + "")) {
				assertTrue(a.onContextItemSelected(item));
				Host.idle();
				return;
			}
		}
		fail(title + " not offered at " + pos + ": " + titles(pos));
	}

	private void run(int pos, String title) {
		select(pos, title);
		Host.runServices();
	}

	private void click(Podcast14415 activity, int id) {
		activity.findViewById(id).performClick();
		Host.runServices();
	}

	/**
	 * Scans every broadcast sent so far and keeps, in send order, the cache status changes for
	 * this URI; endsWith ignores the action's package prefix.
	 */
	private List<String> statuses(String uri) {
		List<String> t = new ArrayList<>();
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			if (i.getAction().endsWith("AudioCache.broadcast.STATUS_CHANGE") && uri.equals(i.getStringExtra(X + "FILE"))) {
				t.add(i.getStringExtra(X + "STATUS"));
			}
		}
		return t;
	}

	/**
	 * The repeat mode must agree in three places: the saved preference, the screen's playlist and
	 * the service.
	 */
	private void assertRepeat(RepeatMode mode) {
		assertEquals(mode.name(), a.getSharedPreferences("com.selrelio.jibreen.maha.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));
		assertEquals(mode, a.playlist.getRepeatMode());
		assertEquals(mode, a.audioService.getRepeatMode());
	}

	/**
	 * Uses a fresh menu that goes through both create and prepare, so the visibility set while
	 * preparing shows up.
	 */
	private Menu options(Podcast14415 activity) {
		Menu m = new RoboMenu(activity);
		activity.onCreateOptionsMenu(m);
		activity.onPrepareOptionsMenu(m);
		return m;
	}

	private String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Serves the episodes on a free port and restarts the list on its saved playlist, pointed there. */
	private void serve() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Paths are resolved against the working directory under stubs/episodes, so a missing
			// stub throws inside the handler.
			byte[] body = Files.readAllBytes(Paths.get("stubs/episodes" + path));
			ex.getResponseHeaders().set("Content-Type", "audio/wav");
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			// The first 100 bytes are sent and flushed so the client sees the download begin;
			// episode 3 then waits up to 5 seconds on release, which keeps it in the Downloading
			// state.
			out.write(body, 0, 100);
			out.flush();
			if (path.endsWith("3.wav")) {
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return;
				}
			}
			out.write(body, 100, body.length - 100);
			out.close();
		});
		server.start();
		String host = "127.0.0.1:" + server.getAddress().getPort();
		ep2 = EP2.replace("localhost:8000", host);
		ep3 = EP3.replace("localhost:8000", host);
		java.nio.file.Path saved = a.getFileStreamPath(Playlist.FILE_NAME).toPath();
		// Rewrites the saved playlist in place so every stored URI points at this server.
		Files.write(saved, new String(Files.readAllBytes(saved)).replace("localhost:8000", host).getBytes());
		// The screen is destroyed and started again so it reads the rewritten file.
		controller.pause().stop().destroy();
		a = start();
	}

	@Test
	public void startListsTheShippedEpisodesWithTheirState() {
		String[] titles = a.getResources().getStringArray(R.array.Podcast14415_track_titles);
		assertEquals(3, a.getListAdapter().getCount());
		// Episode 1 is shipped as an asset and shows no status, while the two remote episodes show
		// Not downloaded.
		assertEquals(titles[0] + "|", row(0));
		assertEquals(titles[1] + "|Not downloaded", row(1));
		assertEquals(titles[2] + "|Not downloaded", row(2));
	}

	@Test
	public void tappingARowOpensTheEpisodeOnThatTrack() {
		// Clicking row 2 must open the episode screen on track 2 and make this screen's playlist
		// the current one.
		shadowOf(a.getListView()).performItemClick(2);
		Host.idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Podcast14415_Episode.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("TRACK_INDEX", -1));
		assertSame(a.playlist, Podcast14415_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void playAndStreamFromTheContextMenu() {
		AudioService s = a.audioService;
		assertSame(s, Host.service(AudioService.class));
		// The asset row offers no download or stream items, unlike the remote rows.
		assertEquals(List.of("Play", "Share", "Track details"), titles(0));
		assertEquals(List.of("Download and play", "Download", "Stream", "Share", "Track details"), titles(1));
		run(0, "Play");
		assertSame(a.playlist, s.getPlaylist());
		assertTrue(s.isPlaying());
		assertEquals(0, s.getTrackIndex());
		assertEquals("Episode 1: Welcome|Playing", row(0));
		// Streaming episode 2 moves the Playing mark off row 0 onto row 1.
		run(1, "Stream");
		assertTrue(s.isPlaying() && s.isStreaming());
		assertEquals(EP2, s.getCurrentItem().getUri());
		assertEquals("Episode 1: Welcome|", row(0));
		assertTrue(row(1).endsWith("|Playing"));
	}

	@Test
	public void pauseStopAndRewindFromTheContextMenu() {
		AudioService s = a.audioService;
		run(0, "Play");
		// Advances the looper clock 500 ms so playback has started before the Pause, Stop and
		// Rewind items are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(titles(0).containsAll(List.of("Pause", "Stop", "Rewind")));
		run(0, "Pause");
		assertTrue(s.isPaused());
		assertEquals("Episode 1: Welcome|Paused", row(0));
		run(0, "Rewind");
		assertEquals(0, s.getPosition());
		assertEquals(0, a.cacheService.getItemSize("episode1.wav"));
		run(0, "Stop");
		assertEquals(PlayerState.Stopped, s.getState());
		assertEquals("Episode 1: Welcome|", row(0));
		// A stored size of 5000 on a row that is not playing is reset to 0 by Rewind.
		a.cacheService.setItemSize(EP3, 5000);
		run(2, "Rewind");
		assertEquals(0, a.cacheService.getItemSize(EP3));
	}

	@Test
	public void downloadAndDownloadAndPlay() throws Exception {
		serve();
		// Released at once so episode 3 later downloads without waiting.
		release.countDown();
		run(1, "Download");
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(ep2));
		assertEquals("Episode 2: The long walk|Downloaded", row(1));
		// The file on disk has the full stub length, so the whole response arrived and not just
		// the first 100 bytes.
		assertEquals(24044, new File(a.cacheService.getPath(ep2)).length());
		// Downloading alone does not start playback.
		assertFalse(a.audioService.isRunning());
		run(2, "Download and play");
		assertEquals("Episode 3: Questions and answers|Playing", row(2));
		assertTrue(a.audioService.isPlaying() && a.audioService.isPlayingFile());
		assertEquals(2, a.audioService.getTrackIndex());
	}

	@Test
	public void cancelDownloadAndDelete() throws Exception {
		serve();
		// select does not drain services, so the downloader intent stays queued; the test handles
		// it on its own thread so the main thread can cancel while the transfer is held.
		select(2, "Download");
		Intent get = shadowOf(Host.app()).getNextStartedService();
		FileDownloader d = Robolectric.buildIntentService(FileDownloader.class, get).create().get();
		Thread t = new Thread(() -> d.onHandleIntent(get));
		t.start();
		// Polls for up to 5 seconds (500 × 10 ms), idling each time so status broadcasts reach the
		// cache service.
		for (int i = 0; i < 500 && a.cacheService.getStatus(ep3) != CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			Host.idle();
		}
		assertEquals("Episode 3: Questions and answers|Downloading", row(2));
		select(2, "Cancel download");
		// Hands the cancel to the running downloader instance through onStartCommand, as the
		// system would while onHandleIntent is still busy.
		d.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
		// Freeing the held response lets the blocked read return, so the downloader can act on the
		// cancel; the join waits at most 5 seconds.
		release.countDown();
		t.join(5000);
		Host.idle();
		assertEquals("Episode 3: Questions and answers|Download cancelled", row(2));
		assertFalse(new File(a.cacheService.getTempPath(ep3)).exists());
		// Episode 2 still downloads normally after the cancel, which gives Delete a real file to
		// remove.
		run(1, "Download");
		File file = new File(a.cacheService.getPath(ep2));
		assertTrue(file.exists());
		run(1, "Delete");
		assertFalse(file.exists());
		assertEquals("downloaded file deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("Episode 2: The long walk|Not downloaded", row(1));
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		select(1, "Share");
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("listening to Episode 2: The long walk " + EP2, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackDetailsShowsProgressThenTheTags() throws Exception {
		// Maps each file descriptor to "fd@offset", so the asset's data source can be named and
		// metadata can be attached to it before the screen reads it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		AssetFileDescriptor afd = a.getAssets().openFd("Podcast14415/episode1.wav");
		DataSource asset = DataSource.toDataSource("fd@" + afd.getStartOffset());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The host");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		select(0, "Track details");
		ShadowActivity sa = shadowOf(a);
		// A progress dialog was shown first and is gone from the managed dialogs once the tags are
		// read.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertNull(sa.getDialogById(Podcast14415.DIALOG_GETTING_TRACK_INFO));
		Dialog info = sa.getDialogById(Podcast14415.DIALOG_TRACK_INFO);
		assertTrue(info.isShowing());
		assertEquals("Welcome", text(info, R.id.title_text));
		assertEquals("The host", text(info, R.id.artist_text));
		assertEquals("Season 1", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("A short welcome, shipped with the app.", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// Turned while the info is read and the saved playlist is loading again: the screen survives.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		select(0, "Track details");
		a = controller.recreate().get();
		assertNull(a.playlist);
		a.showDialog(Podcast14415.DIALOG_GETTING_TRACK_INFO); // Android restores the managed progress dialog (Robolectric doesn't)
		Host.idle();
		// Without a playlist, the restored progress dialog ends in the failure toast.
		assertEquals("Unable to get the track details: Episode 1: Welcome", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenu() {
		ShadowActivity sa = shadowOf(a);
		// The first start builds the playlist without a saved file, and Refresh is offered only
		// after a saved playlist has been loaded.
		assertNull(options(a).findItem(R.id.refresh));
		assertFalse(options(a).findItem(R.id.goto_current_track).isVisible());
		// While nothing plays, the go-to item is hidden and choosing it only shows a toast.
		sa.clickMenuItem(R.id.goto_current_track);
		assertEquals("no current track", ShadowToast.getTextOfLatestToast());
		run(1, "Stream");
		assertTrue(options(a).findItem(R.id.goto_current_track).isVisible());
		sa.clickMenuItem(R.id.goto_current_track);
		Intent episode = sa.getNextStartedActivity();
		assertEquals(Podcast14415_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		sa.clickMenuItem(R.id.stop);
		Host.runServices();
		assertFalse(a.audioService.isRunning());
		sa.clickMenuItem(R.id.repeat_mode_single);
		assertRepeat(RepeatMode.ONE_TRACK);
		sa.clickMenuItem(R.id.repeat_mode_all);
		assertRepeat(RepeatMode.ALL_TRACKS);
		sa.clickMenuItem(R.id.repeat_mode_off);
		assertRepeat(RepeatMode.OFF);
		sa.clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		// Saves, drains the save, then starts a second screen that loads the saved file; its
		// Refresh item starts an EXPAND.
		a.savePlaylist();
		Host.runServices();
		Podcast14415 b = start();
		assertNotNull(options(b).findItem(R.id.refresh));
		shadowOf(b).clickMenuItem(R.id.refresh);
		assertTrue(shadowOf(Host.app()).getNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
	}

	@Test
	public void buttons() {
		AudioService s = a.audioService;
		click(a, R.id.play);
		assertTrue(s.isPlaying());
		assertEquals(0, s.getTrackIndex());
		click(a, R.id.next);
		assertEquals(EP2, s.getCurrentItem().getUri());
		click(a, R.id.prev);
		assertEquals(0, s.getTrackIndex());
		click(a, R.id.stop);
		assertFalse(s.isRunning());
		// The service is switched to another playlist, yet next and previous move the screen's own
		// playlist and leave the other one at index -1.
		Playlist other = new PlaylistBuilder("Other/list", a).addTracks(new String[] {"x.wav"}, null, null, null).build();
		s.setPlaylist(other);
		click(a, R.id.next);
		assertEquals(1, a.playlist.getCurrentIndex());
		click(a, R.id.prev);
		assertEquals(0, a.playlist.getCurrentIndex());
		assertEquals(-1, other.getCurrentIndex());
		// Each tap on the repeat box moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the
		// first tap also shows a toast.
		click(a, R.id.indicator_repeat_box);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, a.playlist.getRepeatMode());
		click(a, R.id.indicator_repeat_box);
		assertRepeat(RepeatMode.ALL_TRACKS);
		click(a, R.id.indicator_repeat_box);
		assertRepeat(RepeatMode.OFF);
	}

	@Test
	public void playButtonAfterPauseResumesWhereItPaused() {
		AudioService s = a.audioService;
		click(a, R.id.play);
		// 1200 ms of playback puts the pause position at 1000 ms or more, and play must resume
		// from there rather than from zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		click(a, R.id.pause);
		assertTrue(s.isPaused());
		int paused = s.getPosition();
		assertTrue(paused >= 1000);
		click(a, R.id.play);
		assertTrue(s.isPlaying());
		assertTrue(s.getPosition() >= paused);
	}

	@Test
	public void trackStartedByThePlayButtonFollowsTheRepeatMode() {
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		click(a, R.id.play);
		// 2100 ms passes the 2000 ms duration set in setUp, so with repeat-all the service has
		// moved on to track 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(a.audioService.isPlaying());
		assertEquals(1, a.audioService.getTrackIndex());
	}

	@Test
	public void restartWhilePlayingKeepsThePlayingMark() {
		run(0, "Play");
		// The service keeps playing after the screen is destroyed; the new screen marks row 0 and
		// saves the Playing state when paused.
		controller.pause().stop().destroy();
		a = start();
		assertTrue(a.audioService.isPlaying());
		assertEquals("Episode 1: Welcome|Playing", row(0));
		controller.pause();
		assertEquals("Playing", a.getPreferences(0).getString("playerState", null));
	}
}
