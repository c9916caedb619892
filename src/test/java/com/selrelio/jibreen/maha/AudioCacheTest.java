/*
 * Robolectric tests of AudioCacheService against a local HTTP server on a random port. They cover
 * a successful download, downloads refused for HTML or a 404, and a download cancelled
 * mid-transfer, as well as deleting, saving, loading and switching cache files, and downloader
 * broadcasts for unknown uris. Each test drives the service through its public methods and checks
 * the broadcasts the shadow application recorded, filtered by action. The slow endpoint and the
 * two latches coordinate the cancel test's worker thread with the server handler.
 */
package com.selrelio.jibreen.maha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefixes of the extra names and of the two broadcast families the tests filter on.
	 */
	private static final String X = "com.selrelio.jibreen.maha.extra.";
	private static final String AC = "com.selrelio.jibreen.maha.AudioCache.broadcast.";
	private static final String FD = "com.selrelio.jibreen.maha.FileDownloader.broadcast.";
	/**
	 * 4096 bytes of a repeating pattern (i mod 251), so a truncated or reordered copy fails the
	 * byte comparison.
	 */
	private final byte[] wav = new byte[4096];
	/**
	 * Counted down by the slow handler as soon as the request arrives, which tells the test the
	 * download is running.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds the slow handler between its two halves until the test has sent the cancel. tearDown
	 * also releases it, so no handler stays blocked after a test.
	 */
	private final CountDownLatch cancelSent = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < wav.length; i++) {
			wav[i] = (byte) (i % 251);
		}
		// Port 0 lets the system choose a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ep.wav", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
			ex.sendResponseHeaders(200, wav.length);
			ex.getResponseBody().write(wav);
			ex.close();
		});
		server.createContext("/page.html", ex -> {
			byte[] page = "<html>moved</html>".getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		// Announces twice the payload length but sends only the first half before waiting, so the
		// download is still in progress when it is cancelled.
		server.createContext("/slow.wav", ex -> {
			requested.countDown();
			ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
			ex.sendResponseHeaders(200, 2 * wav.length);
			OutputStream out = ex.getResponseBody();
			out.write(wav);
			out.flush();
			try {
				// Waits at most 5 seconds. After the cancel the second write may fail because the
				// client has gone, and the catch absorbs that.
				cancelSent.await(5, TimeUnit.SECONDS);
				out.write(wav);
				ex.close();
			} catch (InterruptedException | IOException e) {
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Host.reset();
		cache = Host.service(AudioCacheService.class);
		// Discards the services started during set-up, so each test sees only the ones it starts.
		shadowOf(Host.app()).clearStartedServices();
	}

	@After
	public void tearDown() {
		cancelSent.countDown();
		server.stop(0);
	}

	/**
	 * Returns every recorded broadcast with the given action, in recorded order.
	 */
	private List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * Fails the test, naming the action, when no such broadcast was sent.
	 */
	private Intent last(String action) {
		List<Intent> found = sent(action);
		assertFalse(action, found.isEmpty());
		return found.get(found.size() - 1);
	}

	/**
	 * Returns the STATUS values broadcast for one uri in order, so a test can check the whole
	 * sequence of states.
	 */
	private List<String> states(String uri) {
		List<String> states = new ArrayList<String>();
		for (Intent intent : sent(AC + "STATUS_CHANGE")) {
			if (uri.equals(intent.getStringExtra(X + "FILE"))) {
				states.add(intent.getStringExtra(X + "STATUS"));
			}
		}
		return states;
	}

	@Test
	public void downloadFetchesTheFileIntoTheCacheThenFindsItThere() throws IOException {
		String uri = base + "ep.wav";
		// The third argument comes back as the AUTOPLAY extra of the DOWNLOADED broadcast.
		assertTrue(cache.download(uri, false, true));
		Host.runServices();

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
		String path = cache.getPath(uri);
		assertArrayEquals(wav, Files.readAllBytes(new File(path).toPath()));
		// No temporary file may remain once the download has succeeded.
		assertFalse(new File(cache.getTempPath(uri)).exists());
		assertTrue(cache.isDownloaded(uri));
		Intent progress = last(FD + "PROGRESS");
		assertEquals(wav.length, progress.getLongExtra(X + "PROGRESS_BYTES", -1));
		assertEquals(wav.length, progress.getLongExtra(X + "TOTAL_BYTES", -1));
		Intent done = last(AC + "DOWNLOADED");
		assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
		assertEquals(path, done.getStringExtra(X + "TO_PATH"));
		assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));

		// A second request for a cached file starts no downloader. It answers with
		// ALREADY_IN_CACHE, carrying this call's autoplay value of false.
		assertTrue(cache.download(uri, false, false));
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		Intent again = last(AC + "ALREADY_IN_CACHE");
		assertEquals(path, again.getStringExtra(X + "TO_PATH"));
		assertFalse(again.getBooleanExtra(X + "AUTOPLAY", true));
		assertEquals(CacheState.READY, cache.getStatus(uri));

		// Deleting the file outside the cache makes the next request start a download again, so
		// the cache checks the file itself and not only its record.
		new File(path).delete();
		assertTrue(cache.download(uri, false, false));
		assertNotNull("a lost file is fetched again", shadowOf(Host.app()).peekNextStartedService());
	}

	@Test
	public void downloaderRefusesHtmlAndFailedAnswers() {
		// Each case pairs an endpoint with text the error message must contain: HTML is refused by
		// its content type, and an unregistered path gets a 404.
		String[][] cases = { { "page.html", "text/html" }, { "none.wav", "404" } };
		for (String[] c : cases) {
			String uri = base + c[0];
			cache.download(uri, false, true);
			Host.runServices();

			String message = last(FD + "ERROR").getStringExtra(X + "ERROR_MESSAGE");
			assertTrue(message, message.contains(c[1]));
			assertEquals(CacheState.ERROR, cache.getStatus(uri));
			assertFalse(cache.isDownloaded(uri));
			assertFalse(new File(cache.getPath(uri)).exists());
			assertFalse(new File(cache.getTempPath(uri)).exists());
			// The cache's own ERROR broadcast repeats the downloader's message.
			assertEquals(message, last(AC + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
		}
		// Neither failure may ever report DOWNLOADED.
		assertTrue(sent(AC + "DOWNLOADED").isEmpty());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String uri = base + "slow.wav";
		cache.download(uri, false, false);
		Intent download = shadowOf(Host.app()).getNextStartedService();
		// A cancel while the download is only queued starts no service.
		cache.cancelDownload(uri);
		assertNull("no cancel while queued", shadowOf(Host.app()).peekNextStartedService());

		// The downloader is built by hand and run on its own thread, so the test can cancel while
		// onHandleIntent is blocked in the slow transfer.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		Host.idle();
		assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));
		cache.cancelDownload(uri);
		// This second cancel does start a service intent, which is delivered straight to the
		// running downloader's onStartCommand as start id 2.
		downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
		// Releases the server handler so the worker's read can return and the worker can finish.
		cancelSent.countDown();
		worker.join(5000);
		// The worker must end within 5 seconds, showing that the cancel stopped the transfer.
		assertFalse(worker.isAlive());
		Host.idle();

		assertEquals(uri, last(FD + "CANCELLED").getStringExtra(X + "FROM_URI"));
		assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
		assertFalse(cache.isDownloaded(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
		assertFalse(new File(cache.getTempPath(uri)).exists());
		// After a cancel there may be no DOWNLOADED broadcast and no file at either path.
		assertTrue(sent(FD + "DOWNLOADED").isEmpty());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		// Makes AsyncTask work started by the cache run immediately on the calling thread, so it
		// has finished before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		String uri = base + "ep.wav";
		cache.download(uri, false, false);
		Host.runServices();
		String path = cache.getPath(uri);
		assertTrue(new File(path).exists());

		assertTrue(cache.deleteItem(uri));
		Host.idle();
		assertFalse(new File(path).exists());
		Intent deleted = last(AC + "DELETED");
		assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
		assertFalse(cache.isDownloaded(uri));
		assertEquals(CacheState.NONE, cache.getStatus(uri));
		// Once the item is deleted, a second delete returns false.
		assertFalse("nothing left to delete", cache.deleteItem(uri));

		cache.download(uri, false, false);
		Host.runServices();
		// In the second round the file is removed outside the cache first. deleteItem still
		// returns true but sends no new DELETED broadcast, and the status ends READY instead of
		// NONE.
		new File(path).delete();
		assertTrue(cache.deleteItem(uri));
		Host.idle();
		assertEquals(1, sent(AC + "DELETED").size());
		assertFalse(cache.isDownloaded(uri));
		assertEquals(CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void saveLoadAndSwitchCacheFiles() {
		String one = base + "one.wav";
		String two = base + "two.wav";
		// Builds one record by hand, with size 5, a path and the downloaded flag, which saveCache
		// then writes to two files.
		cache.setItemStatus(one, 5, CacheState.DOWNLOADED);
		cache.setItemPath(one, "/cache/one.wav");
		cache.setDownloaded(one, true);
		cache.saveCache("a.dat");
		Host.runServices();
		cache.saveCache("b.dat");
		Host.runServices();
		assertEquals(2, sent(AC + "SAVED").size());
		// two is added only after both saves, so neither file contains it.
		cache.setStatus(two, CacheState.QUEUED);

		cache.loadCache("a.dat");
		Host.runServices();
		assertEquals("a.dat", last(AC + "LOADED").getStringExtra(X + "FILENAME"));
		assertFalse(cache.contains(two));
		CacheItem item = cache.getItem(one);
		assertEquals(CacheState.DOWNLOADED, item.getStatus());
		assertEquals(5, item.getSize());
		assertEquals("/cache/one.wav", item.getPath());
		assertTrue(item.isDownloaded());
		cache.setStatus(two, CacheState.ERROR);
		// The loaded map still broadcasts changes: two, re-added by setStatus, reports ERROR after
		// its earlier QUEUED.
		assertEquals("loaded map reports changes", Arrays.asList("QUEUED", "ERROR"), states(two));

		// switchCache saves the current map under its old name, a.dat, with two in ERROR, and then
		// loads b.dat, which lacks two.
		cache.switchCache("b.dat");
		Host.runServices();
		assertEquals("a.dat", last(AC + "SAVED").getStringExtra(X + "FILENAME"));
		assertEquals("b.dat", last(AC + "LOADED").getStringExtra(X + "FILENAME"));
		assertFalse(cache.contains(two));
		assertTrue(cache.isDownloaded(one));

		// Switching back to a.dat brings back the ERROR state of two that the previous switch
		// saved.
		cache.switchCache("a.dat");
		Host.runServices();
		assertEquals(CacheState.ERROR, cache.getStatus(two));
	}

	@Test
	public void receiversHandleLoaderErrorsAndUnknownUris() {
		// Loading a missing file sends one ERROR and no LOADED. The next loadCache still starts a
		// service, so a failed load leaves loading possible.
		cache.loadCache("missing.dat");
		Host.runServices();
		assertEquals(1, sent(AC + "ERROR").size());
		assertTrue(sent(AC + "LOADED").isEmpty());
		cache.loadCache("missing.dat");
		assertNotNull("loading was reset", shadowOf(Host.app()).peekNextStartedService());
		Host.runServices();

		String stranger = base + "stranger.wav";
		// Downloader broadcasts for a uri the cache never requested add no record and relay
		// nothing except ERROR, which gives two ERRORs together with the earlier one.
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR" }) {
			Intent intent = new Intent(FD + name).addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(X + "FROM_URI", stranger);
			intent.putExtra(X + "TO_PATH", "/cache/stranger.wav");
			Host.app().sendBroadcast(intent);
		}
		Host.idle();
		assertFalse(cache.contains(stranger));
		assertTrue(sent(AC + "DOWNLOADING").isEmpty());
		assertTrue(sent(AC + "DOWNLOADED").isEmpty());
		assertEquals(2, sent(AC + "ERROR").size());
	}
}
