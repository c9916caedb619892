/*
 * Carries the uri and path of one deletion into FileDeleteTask's main-thread result and updates
 * the AudioCacheService from it.
 */
package com.selrelio.jibreen.maha;

/**
 * Receives the result of a FileDeleteTask for one cached item. On success the item is reset
 * (not downloaded, no path, NONE) and the deletion broadcast; on failure an error is broadcast.
 */
public class DeleteItemCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteItemCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onResult(boolean deleted) {
		if (deleted) {
			// The item is reset before the broadcast, so receivers that read the cache find it
			// already cleared.
			service.setDownloaded(uri, false);
			service.setItemPath(uri, "");
			service.setStatus(uri, CacheState.NONE);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(uri, "Unable to delete " + path);
		}
	}
}
