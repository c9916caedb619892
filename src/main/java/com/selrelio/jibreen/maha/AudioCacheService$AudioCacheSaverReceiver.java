package com.selrelio.jibreen.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for savingFile only. Whether the save succeeded, was cancelled
 * or failed, a waiting pendingFile is loaded next, so switchCache does not stall on a failed save.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver 
{
	final AudioCacheService service;
	  
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService parent) {
    	service = parent;
    }
    
  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();    
    if ("com.selrelio.jibreen.maha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
    	final String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
    	if (filename != null && filename.equals(service.savingFile)) {
    		service.broadcastSaved(filename);
    		service.saving = false;
    		service.savingFile = "";
    		// If there are any pending loads, initiate them now
    		if (service.pendingFile != null && service.pendingFile.length() > 0) {
    			service.loadCache(service.pendingFile);
    			// Cleared even when loadCache skipped the file because it is already loading.
    			service.pendingFile = "";
    		}
    	}
    }
    else if ("com.selrelio.jibreen.maha.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
		final String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
    	if (filename != null && filename.equals(service.savingFile)) {
			service.broadcastCancelled(filename);
			service.saving = false;
			service.savingFile = "";
    		if (service.pendingFile != null && service.pendingFile.length() > 0) {
    			service.loadCache(service.pendingFile);
    			service.pendingFile = "";
    		}
    	}
	}
	else if ("com.selrelio.jibreen.maha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
    	final String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
    	if (filename != null && filename.equals(service.savingFile)) {
			service.broadcastError();
			service.saving = false;
			service.savingFile = "";
    		if (service.pendingFile != null && service.pendingFile.length() > 0) {
    			service.loadCache(service.pendingFile);
    			service.pendingFile = "";
    		}
    	}
	}
	}
}
