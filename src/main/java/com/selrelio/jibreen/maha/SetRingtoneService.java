/*
 * Handles one request at a time on the IntentService worker thread. It reads the item, asset
 * folder and ringtone type from the intent extras, then picks the public folder from the type and
 * the file name from the uri's last segment. Audio comes from the app's assets (under the optional
 * folder), from a local file path, or from the path AudioCacheMap generates for a remote uri. On
 * Android 10 and later the MediaStore row is inserted first and the audio is written through its
 * uri; earlier, the file is written into the public folder and registered by path afterwards.
 * Success and every failure end in a broadcast.
 */
package com.selrelio.jibreen.maha;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes an AudioItem the default ringtone, notification or alarm sound: copies its audio (asset,
 * local file or the cached download) into the matching public folder, adds it to the MediaStore
 * and sets it through RingtoneManager. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix shared by the extra names this service reads and the broadcast actions it sends.
	 */
	private static final String PREFIX = "com.selrelio.jibreen.maha.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// -1 marks a missing type. It matches none of the RingtoneManager types and is reported as
		// invalid.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
		if (item == null || item.getUri() == null || item.getUri().length() == 0) {
			broadcastError("No audio item");
			return;
		}
		final String directory;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			directory = Environment.DIRECTORY_RINGTONES;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		} else {
			broadcastError("Invalid ringtone type: " + type);
			return;
		}
		final String name = Uri.parse(item.getUri()).getLastPathSegment();
		if (name == null || name.length() == 0) {
			broadcastError("No file name in " + item.getUri());
			return;
		}
		// Needed on both paths: before Android 10 the file is written here, and its path fills the
		// data column.
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		final File target = new File(dir, name);
		InputStream in = null;
		OutputStream out = null;
		try {
			File source = null;
			// Assets are opened right away. For files, only the source's existence is checked now;
			// the file is opened later, once there is somewhere to write.
			if (item.isAsset()) {
				in = getAssets().open(folder == null || folder.length() == 0
						? item.getUri() : folder + "/" + item.getUri());
			} else {
				if (item.isLocal()) {
					source = new File(item.getUri());
				} else if (item.isRemote()) {
					// A remote item can be used only if the file exists at the path AudioCacheMap
					// gives for its uri, which the check below enforces.
					source = new File(new AudioCacheMap().generatePath(item.getUri()));
				}
				// Covers a missing file and any item that is none of asset, local or remote.
				if (source == null || !source.isFile()) {
					broadcastError("No audio file for " + item.getUri());
					return;
				}
			}
			final String path = target.getPath();
			int dot = name.lastIndexOf('.');
			String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(dot + 1).toLowerCase(Locale.US)) : null;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Exactly one of the three flags is true, the one matching the requested type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri inserted = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store refuses _data: it places the file (folder and name
				// given) and the audio is written through the new row's uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// A null row means the media store refused the insert. out then stays null, no
				// copy happens, and the null check further down reports the error.
				inserted = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (inserted != null) {
					out = getContentResolver().openOutputStream(inserted);
				}
			} else {
				// The result of mkdirs is not checked; a folder that still doesn't exist surfaces
				// as an IOException when the stream opens.
				dir.mkdirs();
				out = new FileOutputStream(target);
			}
			if (out != null) {
				// in can only still be null for a file source, which the earlier check showed to
				// be a file.
				if (in == null) {
					in = new FileInputStream(source);
				}
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				// Closed here so that a write error surfaces inside the try. Nulling it keeps the
				// catch and finally blocks from touching it again.
				out.close();
				out = null;
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				// Before Android 10 the row is added after the copy, pointing at the finished
				// file, through the content uri that fits the file's location.
				values.put(MediaStore.MediaColumns.DATA, path);
				inserted = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
			}
			if (inserted == null) {
				broadcastError("Could not add " + path + " to the media store");
				return;
			}
			// Makes the new media row the default sound for the type. A SecurityException from
			// here is caught below and broadcast as an error.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);

			Intent done = new Intent();
			done.setAction(PREFIX + "RINGTONE_SET");
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra(PREFIX + "RINGTONE_TYPE", type);
			done.putExtra(PREFIX + "RINGTONE_URI", inserted.toString());
			sendBroadcast(done);
		} catch (IOException e) {
			// out is still open here only when the copy itself failed, so the partly written file
			// at target is deleted.
			if (out != null) {
				close(out);
				out = null;
				target.delete();
			}
			// Falls back to the exception's class name so the error broadcast never carries a null
			// message.
			broadcastError(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
		} catch (SecurityException e) {
			broadcastError(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
		} finally {
			// Closes whatever is still open, on every path out of the try; close ignores null
			// streams and its own failures.
			close(in);
			close(out);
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

	private void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The message uses the shared extra-name prefix, not this service's PREFIX.
		intent.putExtra("com.selrelio.jibreen.maha.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
