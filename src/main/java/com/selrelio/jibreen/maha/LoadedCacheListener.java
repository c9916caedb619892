/*
 * Adds only a constructor, which takes the service from AudioCacheLoaderReceiver's service field;
 * all listening behaviour comes from ReceiverCacheListener.
 */
package com.selrelio.jibreen.maha;

/**
 * The listener put on a freshly loaded cache map by the loader receiver: status changes are
 * broadcast by the receiver's service, as ReceiverCacheListener does for the service's own map.
 */
public class LoadedCacheListener extends ReceiverCacheListener {

	public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
