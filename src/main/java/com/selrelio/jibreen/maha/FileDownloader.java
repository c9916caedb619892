/*
 * An IntentService that handles download intents one at a time on its worker thread. Cancel
 * intents skip that queue in onStartCommand and set the volatile cancelUri, which the worker
 * polls. A download checks its extras, streams the HTTP body into the temp file and renames that
 * file over the target only once the body is complete. Every outcome ends in one broadcast that
 * carries the uri in FROM_URI.
 */
package com.selrelio.jibreen.maha;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one HTTP uri per intent (FROM_URI) into a file (TO_PATH), through TO_PATH + ".tmp",
 * and reports it with the FileDownloader broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR). A CANCEL action is not queued: it marks the uri, and the running download
 * stops at its next read.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.selrelio.jibreen.maha.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.selrelio.jibreen.maha.FileDownloader.broadcast.";
	private static final String EXTRA = "com.selrelio.jibreen.maha.extra.";
	/**
	 * The minimum gap between timed PROGRESS broadcasts, so a fast download sends about four per
	 * second at most.
	 */
	private static final long PROGRESS_INTERVAL_MS = 250;

	/** The uri whose download should stop; written on the main thread, read by the worker. */
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returning here keeps the cancel off the IntentService queue, where it would only be
		// handled after the running download had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelUri = intent.getStringExtra(EXTRA + "FROM_URI");
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			download(intent);
		}
	}

	private void download(Intent intent) {
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String path = intent.getStringExtra(EXTRA + "TO_PATH");
		final boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
			broadcastError(uri, "Missing FROM_URI or TO_PATH");
			return;
		}
		final File target = new File(path);
		// Without OVERWRITE, an existing target is reported as DOWNLOADED at once, with no network
		// access.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			broadcastDownloaded(uri, path, autoPlay);
			return;
		}
		if (uri.equals(cancelUri)) {
			// Left over from a cancel that came after an earlier download of this uri ended.
			cancelUri = null;
		}
		Intent downloading = newBroadcast("DOWNLOADING", uri);
		downloading.putExtra(EXTRA + "TO_PATH", path);
		sendBroadcast(downloading);

		// Writing to a .tmp sibling means the target path never holds a partial body.
		final File temp = new File(path + ".tmp");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection urlConnection = new URL(uri).openConnection();
			// A file: uri or any other non-HTTP uri fails here and ends, through the catch, as an
			// ERROR broadcast.
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP uri: " + uri);
			}
			connection = (HttpURLConnection) urlConnection;
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			// Only 200 is accepted; any other code, such as 404, becomes an ERROR with the message
			// "HTTP 404", and the finally block still disconnects.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(uri, "HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				// The parameters are cut off and the type is lower-cased, so "Audio/MPEG;
				// charset=x" is compared as "audio/mpeg".
				int semicolon = type.indexOf(';');
				type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
				for (String rejected : unacceptable) {
					if (rejected != null && type.equalsIgnoreCase(rejected.trim())) {
						broadcastError(uri, "Unacceptable content type: " + type);
						return;
					}
				}
			}
			// getContentLength returns -1 when the server sends no length, and that value goes
			// into TOTAL_BYTES unchanged.
			final long total = connection.getContentLength();
			File parent = temp.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			in = connection.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			long done = 0;
			// Starting one interval in the past makes the first read send a PROGRESS broadcast at
			// once, because elapsedRealtime is never negative.
			long lastProgress = -PROGRESS_INTERVAL_MS;
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Cancel is checked only after a read returns, so a stalled read delays it; the
				// partial temp file is then deleted and CANCELLED is sent instead of ERROR.
				if (uri.equals(cancelUri)) {
					cancelUri = null;
					close(out);
					out = null;
					temp.delete();
					sendBroadcast(newBroadcast("CANCELLED", uri));
					return;
				}
				out.write(buffer, 0, count);
				done += count;
				long now = SystemClock.elapsedRealtime();
				if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
					lastProgress = now;
					broadcastProgress(uri, done, total);
				}
			}
			// The stream is closed before the rename so that all bytes are written, and out is set
			// to null so the finally block skips it.
			out.close();
			out = null;
			// A last PROGRESS with the full count, because the timed broadcasts may have skipped
			// the final bytes.
			broadcastProgress(uri, done, total);
			// The old target is removed first because File.renameTo may fail when the destination
			// exists.
			if (target.exists() && !target.delete()) {
				throw new IOException("Could not replace " + path);
			}
			if (!temp.renameTo(target)) {
				throw new IOException("Could not rename " + temp.getPath());
			}
			broadcastDownloaded(uri, path, autoPlay);
		} catch (IOException e) {
			// Any IOException from connecting, reading, writing or renaming drops the temp file
			// and becomes an ERROR carrying its message or, when it has none, the exception's
			// class name.
			close(out);
			out = null;
			temp.delete();
			broadcastError(uri, e.getMessage() != null ? e.getMessage() : e.getClass().getName());
		} finally {
			close(in);
			close(out);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignored) {
				// Nothing more to do with a stream that is being dropped.
			}
		}
	}

	/**
	 * Every broadcast is an action under the BROADCAST prefix in the default category, with the
	 * uri in FROM_URI; for example, a cancel sends BROADCAST + "CANCELLED".
	 */
	private Intent newBroadcast(String name, String uri) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		return intent;
	}

	private void broadcastProgress(String uri, long bytes, long total) {
		Intent intent = newBroadcast("PROGRESS", uri);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String uri, String path, boolean autoPlay) {
		Intent intent = newBroadcast("DOWNLOADED", uri);
		intent.putExtra(EXTRA + "TO_PATH", path);
		intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	private void broadcastError(String uri, String message) {
		Intent intent = newBroadcast("ERROR", uri);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
