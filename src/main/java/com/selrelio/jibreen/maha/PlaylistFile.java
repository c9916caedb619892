/*
 * Saves and restores a playlist's header fields and its items as one JSON object in an app-private
 * file. load reads the whole file as UTF-8, parses it with read, and records the outcome in
 * taskStatus and the invalid flag. write serialises the current fields and stamps a new timestamp.
 * The package-private fields are the data that load fills and write reads, and taskStatus is
 * volatile so another thread can watch a load's progress.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as UTF-8 JSON text in the app's private files, with the time it was written.
 * Keys: id, title, description, author, artwork, timestamp and items (uri, title, description,
 * source, album, artist, attributeTo, date, duration, excluded).
 */
public class PlaylistFile {
	long timestamp;
	volatile TaskStatus taskStatus = TaskStatus.PENDING;
	String id;
	String title;
	String description;
	String author;
	String artwork;
	/**
	 * Starts empty, so write on a fresh object emits an empty items array.
	 */
	List<AudioItem> items = new ArrayList<AudioItem>();
	private boolean invalid;

	public PlaylistFile() {
	}

	public PlaylistFile(Playlist playlist) {
		id = playlist.getId();
		title = playlist.getTitle();
		description = playlist.getDescription();
		author = playlist.getAuthor();
		artwork = playlist.getArtwork();
		// Copies the list, so later changes to the playlist's list do not change what is written;
		// the AudioItem objects themselves are shared.
		items = new ArrayList<AudioItem>(playlist.getItems());
	}

	public boolean isInvalid() {
		return invalid;
	}

	/**
	 * Reads the file. A missing file throws FileNotFoundException; text that is not a playlist
	 * (bad JSON, no timestamp or items, unknown source) marks the file invalid with status ERROR.
	 */
	public void load(Context context, String fileName) throws IOException {
		taskStatus = TaskStatus.RUNNING;
		String text;
		// A missing file throws here, before taskStatus leaves RUNNING. The caller therefore gets
		// the exception while the status still reads RUNNING.
		InputStream in = context.openFileInput(fileName);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			// Bytes are collected first and decoded once, so a multi-byte character split across
			// two reads still decodes correctly.
			text = bytes.toString("UTF-8");
		} finally {
			in.close();
		}
		try {
			read(new JSONObject(text));
			taskStatus = TaskStatus.DONE;
		} catch (JSONException e) {
			invalid = true;
			taskStatus = TaskStatus.ERROR;
		} catch (IllegalArgumentException e) {
			// SourceType.valueOf throws this for a source name that is not an enum constant, and
			// such a file is treated just like malformed JSON.
			invalid = true;
			taskStatus = TaskStatus.ERROR;
		}
	}

	private void read(JSONObject json) throws JSONException {
		// The required keys are read first: a missing timestamp or items throws JSONException
		// before any field changes.
		long newTimestamp = json.getLong("timestamp");
		JSONArray array = json.getJSONArray("items");
		List<AudioItem> newItems = new ArrayList<AudioItem>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// A missing source defaults to REMOTE. A present but unknown or lower-case name makes
			// valueOf throw and fails the whole load.
			AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
					SourceType.valueOf(o.optString("source", SourceType.REMOTE.name())));
			item.album = text(o, "album");
			item.artist = text(o, "artist");
			item.attributeTo = text(o, "attributeTo");
			item.date = text(o, "date");
			// A missing duration reads as 0, and a missing excluded reads as false.
			item.duration = o.optInt("duration");
			item.excluded = o.optBoolean("excluded");
			newItems.add(item);
		}
		// Fields are assigned only after every item has parsed, so a failed load leaves the
		// previous contents in place.
		timestamp = newTimestamp;
		id = text(json, "id");
		title = text(json, "title");
		description = text(json, "description");
		author = text(json, "author");
		artwork = text(json, "artwork");
		items = newItems;
	}

	/** Writes the playlist as UTF-8 JSON text, stamped with the current time. */
	public void write(DataOutputStream out) throws IOException {
		// The timestamp is updated even if serialising fails afterwards.
		timestamp = System.currentTimeMillis();
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("title", title);
			json.put("description", description);
			json.put("author", author);
			json.put("artwork", artwork);
			json.put("timestamp", timestamp);
			JSONArray array = new JSONArray();
			for (int i = 0; i < items.size(); i++) {
				AudioItem item = items.get(i);
				JSONObject o = new JSONObject();
				o.put("uri", item.getUri());
				o.put("title", item.getTitle());
				o.put("description", item.getDescription());
				// JSONObject.put with a null value removes the key. A null source is therefore
				// omitted and reads back as REMOTE, and null strings are omitted in the same way.
				o.put("source", item.getSource() == null ? null : item.getSource().name());
				o.put("album", item.album);
				o.put("artist", item.artist);
				o.put("attributeTo", item.attributeTo);
				o.put("date", item.date);
				o.put("duration", item.duration);
				o.put("excluded", item.excluded);
				array.put(o);
			}
			json.put("items", array);
		} catch (JSONException e) {
			// Wrapped so that callers handle a single exception type; only the message is carried
			// over.
			throw new IOException(e.getMessage());
		}
		// The JSON text is written as plain UTF-8 bytes, not through writeUTF, which matches the
		// plain UTF-8 decoding in load.
		out.write(json.toString().getBytes("UTF-8"));
	}

	/** The string at key, or null when missing or JSON null. */
	private static String text(JSONObject json, String key) {
		// isNull is true both for a missing key and for a JSON null, so both read as null rather
		// than whatever optString would return.
		return json.isNull(key) ? null : json.optString(key);
	}
}
