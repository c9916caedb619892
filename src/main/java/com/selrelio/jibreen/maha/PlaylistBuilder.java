/*
 * Collects a playlist's settings through chained setters and turns them into a Playlist in
 * build(). Tracks come either from addTracks or, when that was never called, from string-array
 * resources looked up by name from the path's folder. A volatile status moves from PENDING to
 * RUNNING to DONE. cancel() can set CANCELLED from any thread, and build checks for it both before
 * starting and after constructing, returning null in either case.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist from chained settings. Without addTracks, build() reads the tracks from the
 * string-arrays named after the path's folder (folder_track_files, _titles, _descriptions, _types).
 * cancel() may be called from another thread; build() then returns null.
 */
public class PlaylistBuilder {
	private Context context;
	private String path;
	private PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String itemClass;
	private String title;
	private String description;
	private String author;
	private String artwork;
	/**
	 * Counts add() calls and keeps growing past 2, which is how values after the third are
	 * dropped.
	 */
	private int added;
	/**
	 * Set by any addTracks call, even one with null files, and that alone stops build from reading
	 * resources.
	 */
	private boolean tracksAdded;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/**
	 * Volatile so that the isPending, isRunning and isCancelled checks on other threads see the
	 * latest value; every write goes through a synchronized method.
	 */
	private volatile TaskStatus status = TaskStatus.PENDING;

	public PlaylistBuilder(Context context) {
		this.context = context;
	}

	public PlaylistBuilder(String path, Context context) {
		this.path = path;
		this.context = context;
	}

	public PlaylistBuilder setPath(String path) { this.path = path; return this; }
	public PlaylistBuilder setContext(Context context) { this.context = context; return this; }
	public PlaylistBuilder setTrigger(PlaylistTrigger trigger) { this.trigger = trigger; return this; }
	public PlaylistBuilder setShuffleMode(ShuffleMode mode) { this.shuffleMode = mode; return this; }
	public PlaylistBuilder setRepeatMode(RepeatMode mode) { this.repeatMode = mode; return this; }
	public PlaylistBuilder setItemClass(String itemClass) { this.itemClass = itemClass; return this; }
	public PlaylistBuilder setTitle(String title) { this.title = title; return this; }

	/** Sets the next of description, author and artwork, in that order; later calls are ignored. */
	public PlaylistBuilder add(String value) {
		if (added == 0) {
			description = value;
		} else if (added == 1) {
			author = value;
		} else if (added == 2) {
			artwork = value;
		}
		added++;
		return this;
	}

	/**
	 * Adds one track per file. Titles, descriptions and types may be shorter (or null): a missing
	 * title or description is null, a missing or unknown type is REMOTE.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		tracksAdded = true;
		// A null files array adds nothing. The other arrays are read at the same index through
		// at(), so titles, descriptions or types beyond files.length are ignored.
		for (int i = 0; files != null && i < files.length; i++) {
			tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), toSource(at(types, i))));
		}
		return this;
	}

	/** Returns the playlist, or null when cancelled. */
	public Playlist build() {
		// A builder cancelled before build starts returns null without touching resources; the
		// status stays CANCELLED.
		if (!setStatusUnlessCancelled(TaskStatus.RUNNING)) {
			return null;
		}
		// Without a context there are no resources to read, so the playlist gets no tracks unless
		// addTracks was called.
		if (!tracksAdded && context != null) {
			// The folder is the path up to its last slash. "news/list.json" gives "news" and
			// resource names like "news_track_files". A path with no slash, or a null path, gives
			// "", so the names start with "_track_".
			String folder = path == null ? "" : path.substring(0, Math.max(path.lastIndexOf('/'), 0));
			addTracks(readArray(folder + "_track_files"), readArray(folder + "_track_titles"),
					readArray(folder + "_track_descriptions"), readArray(folder + "_track_types"));
		}
		Playlist playlist = new Playlist(path, title, description, author, artwork, tracks, context);
		playlist.itemClass = itemClass;
		playlist.trigger = trigger;
		playlist.setShuffleMode(shuffleMode);
		playlist.setRepeatMode(repeatMode);
		// A cancel that arrives while the Playlist is being constructed still wins: the finished
		// playlist is discarded and null is returned.
		return setStatusUnlessCancelled(TaskStatus.DONE) ? playlist : null;
	}

	public synchronized void cancel() {
		status = TaskStatus.CANCELLED;
	}

	public boolean isPending() { return status == TaskStatus.PENDING; }
	public boolean isRunning() { return status == TaskStatus.RUNNING; }
	public boolean isCancelled() { return status == TaskStatus.CANCELLED; }

	private synchronized boolean setStatusUnlessCancelled(TaskStatus newStatus) {
		if (status == TaskStatus.CANCELLED) {
			return false;
		}
		status = newStatus;
		return true;
	}

	/** The named string-array resource, or null when there is none. */
	private String[] readArray(String name) {
		Resources res = context.getResources();
		// getIdentifier returns 0 for an unknown name. That becomes null, which addTracks treats
		// as an absent array.
		int id = res.getIdentifier(name, "array", context.getPackageName());
		return (id == 0) ? null : res.getStringArray(id);
	}

	private static String at(String[] values, int index) {
		// Also guards against shorter arrays; addTracks never passes a negative index.
		return (values != null && index < values.length) ? values[index] : null;
	}

	private static SourceType toSource(String type) {
		if (type != null && type.length() > 0) {
			try {
				// Upper-casing in the US locale makes "asset" map to ASSET no matter what language
				// the device uses.
				return SourceType.valueOf(type.toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				// Unknown names fall back to REMOTE below.
			}
		}
		return SourceType.REMOTE;
	}
}
