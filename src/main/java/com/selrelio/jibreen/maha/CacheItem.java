/*
 * A plain holder whose package-visible fields the cache code sets directly while other code reads
 * them through the getters; a new item starts as NONE with size 0 and not downloaded.
 */
package com.selrelio.jibreen.maha;

/**
 * One entry of the audio cache: the item's CacheState, a size (callers also keep a seek position
 * here), the path of the cached file ("" when none) and whether the file was downloaded.
 */
public class CacheItem {
	CacheState status = CacheState.NONE;
	int size;
	String path = "";
	boolean downloaded;

	/** A new item with the default values. */
	static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getStatus() {
		return status;
	}

	public int getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}
