/*
 * Tests the playlist manager service by delivering its load, expand, save and cancel intents
 * synchronously through Host.deliver. Each test checks the broadcasts it sent, the static current
 * playlist, and a trace of the status preference. The watcher appends the status and its L, S and
 * E flags on every preference change, which records the order of the states. setUp clears the
 * current playlist and the service cache so no test inherits another's state.
 */
package com.selrelio.jibreen.maha;

import static com.selrelio.jibreen.maha.Podcast14415_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Same name the screen saves to, so the start-up tests below read what writeFile writes.
	 */
	private static final String FILE = "Podcast14415_playlist.json";
	private final Application app = Host.app();
	private final List<String> trace = new ArrayList<>();
	/**
	 * Kept in a field because SharedPreferences holds its listeners only weakly; each entry is the
	 * status followed by " L", " S" and " E" for the flags that are set.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener watcher = (p, k) -> trace.add(readStatus(app)
			+ (isLoadingOrExpanding(app) ? " L" : "") + (isSavingOrExpanding(app) ? " S" : "") + (isExpanding(app) ? " E" : ""));

	@Before
	public void setUp() {
		Host.reset();
		Host.service(AudioCacheService.class);
		Host.service(AudioService.class);
		shadowOf(app).clearStartedServices();
		// The current playlist is static, so it would otherwise carry over from the previous test.
		setCurrentPlaylist(null);
		app.getSharedPreferences(PREFERENCES_KEY, 0).registerOnSharedPreferenceChangeListener(watcher);
	}

	private void writeFile(String text) throws Exception {
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/**
	 * Writes count remote items titled "Saved 0", "Saved 1" and so on, with the given timestamp,
	 * so the tests can choose whether the file is fresh or stale.
	 */
	private void writePlaylist(long timestamp, int count) throws Exception {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < count; i++) {
			items.append(i == 0 ? "" : ",").append("{\"uri\":\"http://h/").append(i)
					.append(".mp3\",\"title\":\"Saved ").append(i).append("\",\"source\":\"REMOTE\"}");
		}
		writeFile("{\"id\":\"Podcast14415/podcast_playlist_500367_495624_14415\",\"timestamp\":" + timestamp
				+ ",\"items\":[" + items + "]}");
	}

	private Intent intent(String action, String file) {
		// The explicit component lets Host.deliver find the class to run.
		return new Intent(action, null, app, Podcast14415_PlaylistManager.class).putExtra(EXTRA_FILENAME, file);
	}

	/**
	 * Expands from the shipped resource arrays and asks for a save afterwards.
	 */
	private Intent expand() {
		return intent(ACTION_EXPAND, FILE).putExtra(EXTRA_FILES_RES_ID, R.array.Podcast14415_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Podcast14415_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast14415_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast14415_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	/**
	 * Searches newest first and returns null when no broadcast has that action.
	 */
	private Intent last(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/**
	 * Its id and header fields (title, then the three add() values) must survive an expand; its
	 * one track must not.
	 */
	private Playlist seed() {
		Playlist p = new PlaylistBuilder("Podcast14415/p", app).setTitle("T").add("D").add("A").add("W")
				.addTracks(new String[] { "old.mp3" }, null, null, null).build();
		setCurrentPlaylist(p);
		return p;
	}

	private List<String> titles(Playlist p) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < p.size(); i++) {
			result.add(p.getItem(i).getTitle());
		}
		return result;
	}

	@Test
	public void loadFreshStaleMissingInvalid() throws Exception {
		// A file one minute old counts as fresh.
		writePlaylist(System.currentTimeMillis() - 60000, 2);
		Host.deliver(intent(ACTION_LOAD, FILE));
		assertEquals(FILE, last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_FILENAME));
		Playlist loaded = getCurrentPlaylist();
		assertEquals(Arrays.asList("Saved 0", "Saved 1"), titles(loaded));
		assertEquals("http://h/1.mp3", loaded.getUri(1));
		assertEquals(Arrays.asList("LOADING L", "FRESH"), trace);

		// A timestamp of 1 and one an hour in the future are both rejected as stale, and the
		// current playlist is left as it was.
		for (long stamp : new long[] { 1, System.currentTimeMillis() + 3600000 }) {
			writePlaylist(stamp, 1);
			Host.deliver(intent(ACTION_LOAD, FILE));
			assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
			assertSame(loaded, getCurrentPlaylist());
		}
		// With this extra set to 0 the same one-item file does load.
		Host.deliver(intent(ACTION_LOAD, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L));
		assertEquals(1, getCurrentPlaylist().size());

		// A missing file is both broadcast and stored as NOT_FOUND.
		Host.deliver(intent(ACTION_LOAD, "none.json"));
		assertEquals("NOT_FOUND", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		assertEquals(ExpandStatus.NOT_FOUND, readStatus(app));

		// Malformed JSON is reported as a cancelled load, and the loading flag is cleared.
		writeFile("{\"items\": junk");
		Host.deliver(intent(ACTION_LOAD, FILE));
		assertEquals("CANCELLED_LOADING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertFalse(isLoadingOrExpanding(app));
	}

	@Test
	public void expandFromShippedArraysThenSave() throws Exception {
		// With no current playlist there is nothing to expand onto, so the expand fails.
		Host.deliver(expand());
		assertEquals("ERROR_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

		seed();
		trace.clear();
		Host.deliver(expand());
		Playlist p = getCurrentPlaylist();
		assertEquals(p.getId(), last(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Podcast14415_track_titles)), titles(p));
		assertEquals(Arrays.asList("Podcast14415/p", "T", "D", "A", "W", "episode1.wav"),
				Arrays.asList(p.getId(), p.getTitle(), p.getDescription(), p.getAuthor(), p.getArtwork(), p.getUri(0)));
		// Track types come from the shipped array: the first track is an asset and the third is
		// remote.
		assertEquals(SourceType.ASSET, p.getItem(0).getSource());
		assertEquals(SourceType.REMOTE, p.getItem(2).getSource());
		// The expand sets all three flags, then saving runs with only the save flag set.
		assertEquals(Arrays.asList("EXPANDING L S E", "EXPANDED", "SAVING S", "SAVED"), trace);
		assertEquals(FILE, last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertTrue(Playlist.isSaved(app));
		PlaylistFile saved = new PlaylistFile();
		saved.load(app, FILE);
		assertEquals(3, saved.items.size());
	}

	@Test
	public void saveCurrentPlaylist() throws Exception {
		// Saving with no current playlist fails and writes no file.
		Host.deliver(intent(ACTION_SAVE, FILE));
		assertEquals("ERROR_SAVING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertFalse(Playlist.isSaved(app));

		seed();
		trace.clear();
		Host.deliver(intent(ACTION_SAVE, FILE));
		assertEquals(FILE, last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
		assertEquals(Arrays.asList("SAVING S", "SAVED"), trace);
		Host.deliver(intent(ACTION_LOAD, FILE));
		// Loading the file back shows the seeded track and header fields were saved.
		assertEquals(Arrays.asList("old.mp3", "T", "W"), Arrays.asList(getCurrentPlaylist().getUri(0),
				getCurrentPlaylist().getTitle(), getCurrentPlaylist().getArtwork()));

		// An empty file name fails, and ERROR_SAVING is stored.
		Host.deliver(intent(ACTION_SAVE, ""));
		assertEquals(ExpandStatus.ERROR_SAVING, readStatus(app));
	}

	@Test
	public void cancelStopsFollowingExpandAndLoad() throws Exception {
		Playlist p = seed();
		Intent cancel = intent(ACTION_CANCEL, null);
		// One instance is used throughout: the cancel given to onStartCommand applies to both
		// later onHandleIntent calls on it.
		Podcast14415_PlaylistManager service = Robolectric.buildIntentService(Podcast14415_PlaylistManager.class, cancel)
				.create().get();
		service.onStartCommand(cancel, 0, 1);
		service.onHandleIntent(expand());
		Intent error = last(BROADCAST_ERROR);
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA_STATUS));
		// The error names the playlist, which stays current and unsaved.
		assertEquals("Podcast14415/p", error.getStringExtra(EXTRA_PLAYLIST_ID));
		assertSame(p, getCurrentPlaylist());
		assertFalse(Playlist.isSaved(app));
		assertNull(last(BROADCAST_PLAYLIST_EXPANDED));

		writePlaylist(System.currentTimeMillis(), 1);
		service.onHandleIntent(intent(ACTION_LOAD, FILE));
		assertEquals("CANCELLED_LOADING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertNull(last(BROADCAST_PLAYLIST_LOADED));
	}

	private List<String> rows(Podcast14415 activity) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			result.add(((AudioItem) activity.getListAdapter().getItem(i)).getTitle());
		}
		return result;
	}

	@Test
	public void savedPlaylistLoadsOnNextStartKeepingPosition() throws Exception {
		// Thirty items, so the list can be scrolled and its position saved.
		writePlaylist(System.currentTimeMillis(), 30);
		ActivityController<Podcast14415> first = Robolectric.buildActivity(Podcast14415.class).setup();
		// Peeked rather than taken, so runServices still delivers it.
		Intent load = shadowOf(app).peekNextStartedService();
		assertEquals(ACTION_LOAD, load.getAction());
		assertEquals(FILE, load.getStringExtra(EXTRA_FILENAME));
		Host.runServices();
		Podcast14415 activity = first.get();
		assertEquals(30, rows(activity).size());
		assertEquals("Saved 29", rows(activity).get(29));

		activity.getListView().setSelection(20);
		activity.playlist.setIndex(7);
		Host.idle();
		first.pause();
		SharedPreferences prefs = activity.getPreferences(0);
		// Pausing writes listIndex, currentTrack and playerState into the screen's preferences;
		// the defaults -1 and 9 show the values were really written.
		assertEquals(20, prefs.getInt("listIndex", -1));
		assertEquals(7, prefs.getInt("currentTrack", 9));
		assertEquals("Stopped", prefs.getString("playerState", null));
		first.stop().destroy();
		// Drains whatever the closing screen started before a second screen is built.
		Host.runServices();

		ActivityController<Podcast14415> second = Robolectric.buildActivity(Podcast14415.class).setup();
		Host.runServices();
		ListView list = second.get().getListView();
		assertEquals(30, list.getCount());
		// The second start restores both the scroll position and the current track from the saved
		// values.
		assertEquals(20, list.getFirstVisiblePosition());
		assertEquals(7, second.get().playlist.getCurrentIndex());
	}

	@Test
	public void firstStartSavesTheBuiltPlaylist() {
		// setupActivity only queues the requests, so nothing is saved until the services run.
		Robolectric.setupActivity(Podcast14415.class);
		assertFalse(Playlist.isSaved(app));
		Host.runServices();
		assertTrue(Playlist.isSaved(app));
	}

	@Test
	public void staleSavedPlaylistIsExpandedAgain() throws Exception {
		// A timestamp of 1 is stale, so the screen expands the shipped arrays and saves a new file
		// stamped within the last minute.
		writePlaylist(1, 2);
		Podcast14415 activity = Robolectric.setupActivity(Podcast14415.class);
		Host.runServices();
		assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Podcast14415_track_titles)), rows(activity));
		PlaylistFile saved = new PlaylistFile();
		saved.load(app, FILE);
		assertEquals(3, saved.items.size());
		assertTrue(System.currentTimeMillis() - saved.timestamp < 60000);
	}
}
