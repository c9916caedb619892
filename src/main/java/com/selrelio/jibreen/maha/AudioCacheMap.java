/*
 * Keeps cache details per uri (status, size, path and downloaded flag) in an insertion-ordered
 * map. Only changes made through setItemStatus or setStatus reach the single listener; size, path
 * and downloaded changes are silent. writeToParcel and CREATOR must read and write fields in the
 * same order, because AudioCacheSaver writes that byte form to a file and AudioCacheLoader reads
 * it back.
 */
package com.selrelio.jibreen.maha;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CacheStore kept as an insertion-ordered map of uri to CacheItem. Setters add a missing item;
 * getters of an unknown uri give the default values. It is parcelled (count, then uri, status
 * name, size, path and downloaded of each item) so AudioCacheSaver and AudioCacheLoader can store
 * it in a file. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Marked transient and left out of writeToParcel, so a map rebuilt from a Parcel starts with
	 * no listener.
	 */
	private transient CacheListener listener;

	/** The item for uri, added with default values when missing. */
	private CacheItem obtainItem(String uri) {
		// Unlike getItem, this stores the new item, so after any setter on an unknown uri
		// contains() returns true.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	private void notifyStatus(String uri, CacheState status) {
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The default item is not put in the map, so a lookup never adds an entry.
		return (item != null) ? item : CacheItem.empty();
	}

	public String getCachePath() {
		// The folder sits under the external storage root, and the path is rebuilt on each call.
		return new File(Environment.getExternalStorageDirectory(), "Podcast14415/cache").getPath();
	}

	public void setListener(CacheListener newListener) {
		listener = newListener;
	}

	public void setItemSize(String uri, int size) {
		obtainItem(uri).size = size;
	}

	public void setItemStatus(String uri, int size, CacheState status) {
		CacheItem item = obtainItem(uri);
		item.size = size;
		item.status = status;
		// The listener is called after both fields are set, so it already sees the new size.
		notifyStatus(uri, status);
	}

	public void setStatus(String uri, CacheState status) {
		obtainItem(uri).status = status;
		notifyStatus(uri, status);
	}

	public void setItemPath(String uri, String path) {
		obtainItem(uri).path = path;
	}

	public void setDownloaded(String uri, boolean downloaded) {
		obtainItem(uri).downloaded = downloaded;
	}

	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	public int getItemSize(String uri) {
		CacheItem item = items.get(uri);
		// Unknown uris give -1 here rather than going through getItem.
		return (item != null) ? item.size : -1;
	}

	public CacheState getStatus(String uri) {
		return getItem(uri).status;
	}

	public String getPath(String uri) {
		return getItem(uri).path;
	}

	public String getTempPath(String uri) {
		// Appends .tmp to whatever getPath returns for the uri.
		return getPath(uri) + ".tmp";
	}

	/** The cache folder + "/" + hex hash of the uri + "_" + its last path segment. */
	public String generatePath(String uri) {
		// For a uri ending in /show.mp3, the name is show.mp3 and the prefix is the hex of
		// uri.hashCode(), so two uris with the same file name get different paths unless their
		// hashes collide; a null uri gives 0_ with no name.
		String name = (uri != null) ? Uri.parse(uri).getLastPathSegment() : null;
		int hash = (uri != null) ? uri.hashCode() : 0;
		return getCachePath() + "/" + Integer.toHexString(hash) + "_" + (name != null ? name : "");
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// The count comes first so CREATOR knows how many records follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			// Status is stored by enum name, so renaming a CacheState constant makes files written
			// earlier fail to load.
			out.writeString(item.status.name());
			out.writeInt(item.size);
			out.writeString(item.path);
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String uri = in.readString();
				CacheItem item = CacheItem.empty();
				// valueOf throws IllegalArgumentException for an unknown name; AudioCacheLoader
				// turns that into an ERROR broadcast.
				item.status = CacheState.valueOf(in.readString());
				item.size = in.readInt();
				item.path = in.readString();
				item.downloaded = in.readInt() != 0;
				map.items.put(uri, item);
			}
			return map;
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
