package com.selrelio.jibreen.maha;

/**
 * The listener put on a freshly loaded cache map by the loader receiver: status changes are
 * broadcast by the receiver's service.
 */
public class LoadedCacheListener implements CacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	public void onStatusChanged(String uri, CacheState status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
