/*
 * Passes each status change, with its uri, straight to the service it was built with; it keeps no
 * state of its own.
 */
package com.selrelio.jibreen.maha;

/** The listener AudioCacheService.onCreate puts on its store: status changes are broadcast by the service. */
public class ReceiverCacheListener implements CacheListener {
	private final AudioCacheService service;

	public ReceiverCacheListener(AudioCacheService service) {
		this.service = service;
	}

	public void onStatusChanged(String uri, CacheState status) {
		service.broadcastStatusChange(uri, status);
	}
}
