/*
 * Keeps its own copy of the episode list, so later changes to the caller's list do not reach it.
 * Navigation state is a single currentIndex, where -1 means none, and only setIndex, advance and
 * previous move it. Repeat and shuffle only steer advance, and all playlists share one static
 * Random.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of episodes with a current index, repeat and shuffle modes and the player state.
 * Built by PlaylistBuilder or read back from a PlaylistFile.
 */
public class Playlist {
	static final String FILE_NAME = "Podcast14415_playlist.json";
	private static Random random;

	private final List<AudioItem> items;
	private final String id;
	private final String title;
	private final String description;
	private final String author;
	private final String artwork;
	private final Context context;
	/** Set by PlaylistBuilder. */
	String itemClass;
	PlaylistTrigger trigger;
	/**
	 * Always -1 or a valid index into items.
	 */
	private int currentIndex = -1;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private PlayerState state = PlayerState.Stopped;

	Playlist(String id, String title, String description, String author, String artwork,
			List<AudioItem> items, Context context) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.author = author;
		this.artwork = artwork;
		this.items = (items == null) ? new ArrayList<AudioItem>() : new ArrayList<AudioItem>(items);
		this.context = context;
	}

	public Playlist(PlaylistFile file, Context context) {
		this(file.id, file.title, file.description, file.author, file.artwork, file.items, context);
	}

	/** True when the playlist was saved to the app's JSON file. */
	public static boolean isSaved(Context context) {
		// getFileStreamPath resolves the name in the app's private files folder, and only the
		// file's existence is checked, not its contents.
		return context.getFileStreamPath(FILE_NAME).exists();
	}

	/** Creates the shared random generator used by shuffle, if there is none yet. */
	public static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	public String getId() { return id; }
	public Context getContext() { return context; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getAuthor() { return author; }
	public String getArtwork() { return artwork; }
	List<AudioItem> getItems() { return items; }
	public int size() { return items.size(); }

	/** The id up to its last '/', or "" when it has none. */
	public String getFolder() {
		// For "feeds/news/ep" this gives "feeds/news".
		int slash = (id == null) ? -1 : id.lastIndexOf('/');
		return (slash < 0) ? "" : id.substring(0, slash);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	/** Sets the current index; -1 clears it, other invalid values are ignored. */
	public void setIndex(int index) {
		// -1 is accepted even though isValidIndex rejects it, so callers can clear the selection.
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public int getCurrentIndex() { return currentIndex; }
	public AudioItem getCurrentItem() { return getItem(currentIndex); }
	public boolean isPlayingIndex(int index) { return index == currentIndex; }

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			String itemUri = items.get(i).getUri();
			// The comparison handles null, so a null uri matches the first item whose uri is null;
			// when uris repeat, the first match wins.
			if (uri == null ? itemUri == null : uri.equals(itemUri)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/** True when the other playlist has the same id and every one of its uris is in this one. */
	public boolean contains(Playlist other) {
		if (other == null || (id == null ? other.id != null : !id.equals(other.id))) {
			return false;
		}
		// Only membership is checked, not order or count, so [a, a] counts as contained in [a].
		for (int i = 0; i < other.items.size(); i++) {
			if (indexOf(other.items.get(i).getUri()) == -1) {
				return false;
			}
		}
		return true;
	}

	public boolean isSameAs(Playlist other) {
		// Equal sizes plus containment, so playlists [a, b] and [b, a] with the same id count as
		// the same.
		return this == other || (other != null && other.size() == size() && contains(other));
	}

	/**
	 * Moves to the next track: a completed track repeats under ONE_TRACK, SHUFFLE picks another
	 * random track, and past the last track ALL_TRACKS wraps to 0 while other modes stay put and
	 * return false.
	 */
	public boolean advance(AdvanceReason reason) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// ONE_TRACK repeats only on completion; any other reason moves on as usual.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Shuffle never reaches an end and always returns true, whatever the repeat mode; with a
		// single track it is skipped and the sequential rules below apply.
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			if (random == null) {
				prepare();
			}
			if (isValidIndex(currentIndex)) {
				// Drawing from size - 1 values and shifting those at or past the current index
				// never picks the current track again; with size 4 and current 1, draws 0, 1 and 2
				// become 0, 2 and 3.
				int next = random.nextInt(size - 1);
				currentIndex = (next >= currentIndex) ? next + 1 : next;
			} else {
				currentIndex = random.nextInt(size);
			}
			return true;
		}
		// From -1 this moves to 0, so advance starts an unset playlist at its first track.
		if (currentIndex + 1 < size) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		// Past the end without ALL_TRACKS, the index stays on the last track.
		return false;
	}

	/** Moves to the previous track; at the first track (or none) it stays at 0 and returns false. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		// This also turns -1 into 0, so previous on an unset playlist selects the first track but
		// still returns false.
		currentIndex = 0;
		return false;
	}

	public RepeatMode getRepeatMode() { return repeatMode; }
	public void setRepeatMode(RepeatMode repeatMode) { this.repeatMode = repeatMode; }
	public ShuffleMode getShuffleMode() { return shuffleMode; }
	public void setShuffleMode(ShuffleMode shuffleMode) { this.shuffleMode = shuffleMode; }
	public PlayerState getState() { return state; }
	public void setState(PlayerState state) { this.state = state; }
}
