/*
 * The cache service implements this interface, which is why CacheConnection can store the service
 * as the activity's cacheStore. Every per-item method takes the episode uri as its key, and
 * setItemStatus sets the size and the status in one call.
 */
package com.selrelio.jibreen.maha;

/**
 * The audio cache as seen by its users: per-uri status, size, path and downloaded flag, the cache
 * folder and the paths generated in it. Status changes are reported to the listener.
 */
public interface CacheStore {
	CacheItem getItem(String uri);
	String getCachePath();
	void setListener(CacheListener listener);
	void setItemSize(String uri, int size);
	void setItemStatus(String uri, int size, CacheState status);
	void setStatus(String uri, CacheState status);
	void setItemPath(String uri, String path);
	void setDownloaded(String uri, boolean downloaded);
	boolean contains(String uri);
	boolean isDownloaded(String uri);
	int getItemSize(String uri);
	CacheState getStatus(String uri);
	String getPath(String uri);
	String getTempPath(String uri);
	String generatePath(String uri);
}
