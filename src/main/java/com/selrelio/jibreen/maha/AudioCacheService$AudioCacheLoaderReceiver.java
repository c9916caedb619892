package com.selrelio.jibreen.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Only a broadcast naming loadingFile is acted on; results of
 * superseded loads are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver 
{
	final AudioCacheService service;
	  
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService parent) {
    	service = parent;
    }
    
  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();    
    if ("com.selrelio.jibreen.maha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
    	final String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
    	if (filename != null && filename.equals(service.loadingFile)) {
    		service.currentFile = filename;
    		// The loaded map replaces store and currentFile moves with it. The new map needs its
    		// own listener, since the one from onCreate stays on the old map.
    		service.store = (AudioCacheMap) intent.getParcelableExtra("com.selrelio.jibreen.maha.extra.AUDIO_CACHE");
    		if (filename.equals(service.pendingFile)) {
				service.pendingFile = "";
			}
    		service.store.setListener(new LoadedCacheListener(this));
    		service.broadcastLoaded(filename);
    		service.loading = false;
    		service.loadingFile = "";
    	}
    }
    else if ("com.selrelio.jibreen.maha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		final String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
    	if (filename != null && filename.equals(service.loadingFile)) {
			service.broadcastCancelled(filename);
			service.loading = false;
    		service.loadingFile = "";
    	}
	}
	else if ("com.selrelio.jibreen.maha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
    	final String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
    	if (filename != null && filename.equals(service.loadingFile)) {
			service.broadcastError();
			service.loading = false;
    		service.loadingFile = "";
    	}
	}
	}
}
