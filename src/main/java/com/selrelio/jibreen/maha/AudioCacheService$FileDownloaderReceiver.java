package com.selrelio.jibreen.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader results onto item states. Broadcasts for a uri missing from the current
 * store are ignored, for example after a load replaced the map mid-download. store must not be
 * null here.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver 
{
	final AudioCacheService service;
	  
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService parent) {
    	service = parent;
    }
  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if ("com.selrelio.jibreen.maha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
    	String from_uri = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
    	if (from_uri != null && from_uri.length() > 0 && service.store.contains(from_uri)) {
    		String res_path = intent.getStringExtra("com.selrelio.jibreen.maha.extra.TO_PATH");
    		service.store.setStatus(from_uri, CacheState.DOWNLOADING);
    		service.broadcastDownloading(from_uri, res_path);
    	}
    }
    if ("com.selrelio.jibreen.maha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
    	String from_uri = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
    	if (from_uri != null && from_uri.length() > 0 && service.store.contains(from_uri)) {
    		String res_path = intent.getStringExtra("com.selrelio.jibreen.maha.extra.TO_PATH");
    		// The flag is set first, so it is already true when the status turns DOWNLOADED.
    		service.store.setDownloaded(from_uri, true);
    		service.store.setStatus(from_uri, CacheState.DOWNLOADED);
    		boolean autoPlay = intent.getBooleanExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", false);
    		service.broadcastDownloaded(from_uri, res_path, autoPlay);
    	}
    }
    else if ("com.selrelio.jibreen.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
		String from_uri = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
    	if (from_uri != null && from_uri.length() > 0 && service.store.contains(from_uri)) {
			// A cancel changes only the state; no AudioCache broadcast is sent.
			service.store.setStatus(from_uri, CacheState.CANCELLED);
    	}
	}
	else if ("com.selrelio.jibreen.maha.FileDownloader.broadcast.ERROR".equals(action)) {
		String from_uri = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
    	if (from_uri != null && from_uri.length() > 0 && service.store.contains(from_uri)) {
			service.store.setStatus(from_uri, CacheState.ERROR);
			String errMsg = intent.getStringExtra("com.selrelio.jibreen.maha.extra.ERROR_MESSAGE");
			// A non-empty error message is forwarded; otherwise the generic error is sent.
			if (errMsg != null && errMsg.length() > 0) {
				service.broadcastErrorMessage(from_uri, errMsg);
			} else {
				service.broadcastError();
			}
    	}
	}
	}
}
