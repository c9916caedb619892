/*
 * An Android service that keeps a cache of downloaded audio files keyed by source URI, with
 * bookkeeping held in a CacheStore map that it delegates to. Requests arrive as start intents or
 * as direct calls through the binder. The service hands the work to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services by intent. Three nested receivers, registered in
 * onCreate, take those services' result broadcasts, update the store and re-broadcast them under
 * AudioCache actions. The fields store, currentFile, pendingFile, savingFile and loadingFile are
 * shared with the receivers. Switching caches is ordered: the current map is saved first, and the
 * pending file is loaded only when the save finishes.
 */
package com.selrelio.jibreen.maha;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore 
{
	 /**
	  * Name of the cache file whose map is in store. Only the loader receiver sets it, on LOADED.
	  * While it is empty, switchCache loads directly without saving first.
	  */
	 String currentFile = "";
	 /**
	  * File to load once the save in progress finishes. It is cleared as soon as a load of that
	  * file starts.
	  */
	 String pendingFile = "";
	 /**
	  * The backing map. It is replaced by the loaded map on LOADED and set to null in onDestroy,
	  * which is why every delegating method checks for null and returns a fallback.
	  */
	 CacheStore store = new AudioCacheMap();
	 public CacheItem getItem(String filename) {
		 return (store != null) ? store.getItem(filename) : CacheItem.empty(); 
	 }
	 public String getCachePath() {
		 return (store != null) ? store.getCachePath() : "";
	 }
	 /**
	  * Sets only this service's own field. The store gets its own listener in onCreate and on
	  * LOADED.
	  */
	 public void setListener(CacheListener newListener) {
		 listener = newListener;
	 }
	 private FileDownloaderReceiver downloaderReceiver;
	 /**
	  * savingFile is the file a save is running for. saveCache refuses a second save of that same
	  * file until the saver receiver clears it on SAVED, CANCELLED or ERROR.
	  */
	 boolean saving;
	 String savingFile;
	 private AudioCacheSaverReceiver saverReceiver;
	 /**
	  * Same guard for loads: loadCache skips a file equal to loadingFile, and the loader receiver
	  * resets both fields when any result arrives.
	  */
	 boolean loading;
	 String loadingFile;
	 private AudioCacheLoaderReceiver loaderReceiver;
	 public void setItemSize(String filename, int size) {
		 if (store != null) store.setItemSize(filename, size);
	 }
	 public void setItemStatus(String filename, int filesize, CacheState status) {
		 if (store != null) store.setItemStatus(filename, filesize, status);
	 }
	 public void setStatus(String filename, CacheState status) {
		 if (store != null) store.setStatus(filename, status);
	 }
	 public void setItemPath(String filename, String path) {
		 if (store != null) store.setItemPath(filename, path);
	 }
	private final Handler handler = new Handler();
	 /**
	  * Relays a finished download as the service's own DOWNLOADED broadcast, with the source URI,
	  * the local path and the autoplay flag that came back from the downloader.
	  */
	 void broadcastDownloaded(String from_uri, String res_path, boolean autoplay) {
			final Intent intent = new Intent();
			intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.DOWNLOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI", from_uri);
			intent.putExtra("com.selrelio.jibreen.maha.extra.TO_PATH", res_path);
			intent.putExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", autoplay);
			sendBroadcast(intent);
			}
	public void setDownloaded(String filename, boolean downloaded) {
		if (store != null) store.setDownloaded(filename, downloaded);
		
	}
	/**
	 * Returns true on a cache hit or when the downloader is started, and false when store is null,
	 * the URI is empty, or there is no connectivity. For example, with overwrite false, an item
	 * marked downloaded whose file still exists is set READY and ALREADY_IN_CACHE is sent, with no
	 * network needed. If that file is gone from disk, the method falls through and downloads it
	 * again.
	 */
	public boolean download(String from_uri, boolean overwrite, boolean autoPlay) {
		if (store != null) {
			if (from_uri != null && from_uri.length() > 0) {
				if (!(overwrite)) {
					if (store.isDownloaded(from_uri)) {
						String file_path = store.getPath(from_uri);
						File file = new File(file_path);
						if (file.exists()) {
							//If we already have this file in our downloads, 
							// do not repeat the download.
							store.setStatus(from_uri, CacheState.READY);
							final Intent intent = new Intent();
							intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI", from_uri);
							intent.putExtra("com.selrelio.jibreen.maha.extra.TO_PATH", file_path);
							intent.putExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", autoPlay);
							sendBroadcast(intent);
							return true;
						}
					}
				}
				// Connectivity gates only new downloads; the cache-hit path above returns before
				// this check.
				if (ConnectivityUtils.isAvailable()) {
					store.setStatus(from_uri, CacheState.QUEUED);
					// Makes sure the cache folder exists before the downloader writes into it. The
					// result of mkdirs is not checked, and it returns false when the folder
					// already exists.
					File folder = new File(store.getCachePath()); 
					folder.mkdirs();
					// The generated path is stored first and then read back with getPath, so the
					// downloader writes to exactly the path the store holds for this URI.
					String filepath = store.generatePath(from_uri);
					store.setItemPath(from_uri, filepath);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI", from_uri);
					downloadIntent.putExtra("com.selrelio.jibreen.maha.extra.TO_PATH", store.getPath(from_uri));
					downloadIntent.putExtra("com.selrelio.jibreen.maha.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", autoPlay);
					// The downloader is always given OVERWRITE false. The overwrite argument only
					// decides whether the cache-hit shortcut above is tried.
					downloadIntent.putExtra("com.selrelio.jibreen.maha.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<String>();
					mimeTypes.add("text/html");
				    downloadIntent.putStringArrayListExtra("com.selrelio.jibreen.maha.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(downloadIntent);
					return true;
				}
			}
		}
		return false;	
	}
	 /**
	  * Sends ERROR with an empty FILE extra, so receivers cannot tell which item failed.
	  * broadcastErrorMessage and broadcastFileError send the file name.
	  */
	 void broadcastError() {
			final Intent intent = new Intent();
			intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selrelio.jibreen.maha.extra.FILE", ""); 
			sendBroadcast(intent);
			}
	 /**
	  * The status travels as its enum name, so a receiver can turn it back with
	  * CacheState.valueOf.
	  */
	 void broadcastStatusChange(String filename, CacheState status) {
			final Intent intent = new Intent();
			intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selrelio.jibreen.maha.extra.STATUS", status.name());
			intent.putExtra("com.selrelio.jibreen.maha.extra.FILE", filename);
			sendBroadcast(intent);
			}
	 final void broadcastDownloading(String from_uri, String res_path) {
			final Intent intent = new Intent();
			intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI", from_uri);
			intent.putExtra("com.selrelio.jibreen.maha.extra.TO_PATH", res_path);
			sendBroadcast(intent);
			}
	public boolean contains(String filename) {
		return (store != null) ? store.contains(filename) : false;
	}
	 void broadcastDeleted(String from_uri, String res_path) {
			final Intent intent = new Intent();
			intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.DELETED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI", from_uri);
			intent.putExtra("com.selrelio.jibreen.maha.extra.TO_PATH", res_path);
			sendBroadcast(intent);
			}
	public boolean isDownloaded(String filename) {
		return (store != null) ? store.isDownloaded(filename) : false;
	}
	public int getItemSize(String filename) {
		return (store != null) ? store.getItemSize(filename) : -1;
	}
	 void broadcastErrorMessage(String filename, String errorMsg) {
			final Intent intent = new Intent();
			intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selrelio.jibreen.maha.extra.ERROR_MESSAGE", errorMsg);
			intent.putExtra("com.selrelio.jibreen.maha.extra.FILE", filename);
			sendBroadcast(intent);
			}
	public CacheState getStatus(String filename) {
		return (store != null) ? store.getStatus(filename) : CacheState.NONE;
	}
	public String getPath(String filename) {
		return (store != null) ? store.getPath(filename) : "";
	}
	public String getTempPath(String filename) {
		return (store != null) ? store.getTempPath(filename) : "";
	}
	CacheListener listener;
	public String generatePath(String filename) {
		return (store != null) ? store.generatePath(filename) : "";
	}
	void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrelio.jibreen.maha.extra.FILENAME", filename);
		sendBroadcast(intent);
		}
	void broadcastLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrelio.jibreen.maha.extra.FILENAME", filename);
		sendBroadcast(intent);
		}
	/**
	 * The store is cast to AudioCacheMap to be put in the intent, so this throws if store is
	 * another CacheStore type. The saving fields are set before the service starts. If currentFile
	 * is already being saved, the call does nothing.
	 */
	void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && store != null && !filename.equals(savingFile)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.selrelio.jibreen.maha.extra.AUDIO_CACHE", (AudioCacheMap)store);
			intent.putExtra("com.selrelio.jibreen.maha.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}
	/**
	 * Only starts the loader; store is replaced later, when LOADED arrives. Clearing a matching
	 * pendingFile keeps the saver receiver from starting the same load a second time.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && store != null && !filename.equals(loadingFile)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.selrelio.jibreen.maha.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}		
	}	
	/**
	 * Three cases. With currentFile "" and filename "b.dat", b.dat loads at once. With currentFile
	 * "a.dat", pendingFile becomes "b.dat" and a.dat is saved; the saver receiver's result for
	 * a.dat then calls loadCache("b.dat"). If filename equals currentFile, any pending switch is
	 * dropped.
	 */
	public void switchCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (currentFile == null || currentFile.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(currentFile)) {
				// Save the current cache first; the saver receiver then loads the pending one
				pendingFile = filename;
				saveCache(currentFile);
			} else {
				pendingFile = "";
			}
		}
	}

	/**
	 * The condition comes down to status == DOWNLOADING, so a QUEUED item gets no cancel request
	 * from here.
	 */
	public void cancelDownload(String from_uri) {
		if (store != null && from_uri != null && from_uri.length() > 0) {
			CacheState status = store.getStatus(from_uri);
			if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.selrelio.jibreen.maha.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI", from_uri);
				startService(cancelIntent);
			}
		}	
	}
	/**
	 * Needs connectivity and an item marked downloaded, and returns true even when the stored path
	 * is empty. An existing file is deleted by FileDeleteTask, with DeleteItemCallback getting the
	 * URI and path; a file already missing only has its flags reset.
	 */
	public boolean deleteItem(String from_uri) {
		if (store != null && from_uri != null && from_uri.length() > 0) {
			if (ConnectivityUtils.isAvailable() && store.isDownloaded(from_uri)) {
				String path = store.getPath(from_uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if(file.exists()){
						new FileDeleteTask(new DeleteItemCallback(this, from_uri, path)).execute(path);
					}
					else {
						// Just reset the status of the object
						store.setDownloaded(from_uri, false);
						store.setStatus(from_uri, CacheState.READY);
					}
				}				
				return true;
			}
		}	
		return false;
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder(this);
	}
	/**
	 * From API 33 the flag argument exists, and RECEIVER_NOT_EXPORTED keeps broadcasts from other
	 * apps away from these receivers. Older versions use the call without the flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	@Override
	public void onCreate() {
		// Replaces a missing store or the shared EMPTY instance, so the listener below is never
		// attached to AudioCacheMap.EMPTY.
		if (store == null || store == AudioCacheMap.EMPTY) {
			store = new AudioCacheMap();
		}
		// The store's listener is attached here; the loader receiver attaches a different one when
		// it swaps in a loaded map.
		store.setListener(new ReceiverCacheListener(this));
		// Each receiver is created and registered only while its field is null, which pairs with
		// onDestroy unregistering it and setting the field back to null.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selrelio.jibreen.maha.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.selrelio.jibreen.maha.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.selrelio.jibreen.maha.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.selrelio.jibreen.maha.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}		
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selrelio.jibreen.maha.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.selrelio.jibreen.maha.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.selrelio.jibreen.maha.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save state starts clear, so the first saveCache call cannot be blocked by an old
				// file name.
				saving = false;
				savingFile = "";
			}
		}		
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selrelio.jibreen.maha.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.selrelio.jibreen.maha.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.selrelio.jibreen.maha.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}			
	}
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Runs after the receivers are unregistered and before store is set to null, because
		// saveCache needs a non-null store. An empty currentFile saves nothing.
		saveCache(currentFile);
		if (store != null) {
			store.setListener(null);
		}
		// From here on every delegating method returns its fallback: empty strings, false, -1,
		// NONE or CacheItem.empty().
		store = null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		  final String action = intent.getAction();
		  if (action.equals("com.selrelio.jibreen.maha.AudioCache.action.START")) {
		    // Start up the service
		  } else if (action.equals("com.selrelio.jibreen.maha.AudioCache.action.SAVE_CACHE")) {
			  String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
			  if (filename == null || filename.length() == 0) {
				  filename = "com.selrelio.jibreen.maha_cache.dat";
			  }
			  saveCache(filename);
		  } else if (action.equals("com.selrelio.jibreen.maha.AudioCache.action.LOAD_CACHE")) {
			  String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
			  if (filename == null || filename.length() == 0) {
				  filename = "com.selrelio.jibreen.maha_cache.dat";
			  }
			  loadCache(filename);
		  } else  if (action.equals("com.selrelio.jibreen.maha.AudioCache.action.SET_ITEM")) {
		    // Nothing is done for this action
		  } else if (action.equals("com.selrelio.jibreen.maha.AudioCache.action.DOWNLOAD")) {
		    // Start a download
			  download(intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI"), 
					  intent.getBooleanExtra("com.selrelio.jibreen.maha.extra.OVERWRITE", false),
					  intent.getBooleanExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", false));
		  } else if (action.equals("com.selrelio.jibreen.maha.AudioCache.action.DELETE")) {
			  deleteItem(intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI"));
		  } 		  
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// unless more start intents are waiting.
		return Service.START_NOT_STICKY;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds instead of onBind.
		return true;
	}
	void broadcastCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrelio.jibreen.maha.extra.FILENAME", filename);
		sendBroadcast(intent);
		}
	/**
	 * Like broadcastError, but the FILE extra carries the given name.
	 */
	void broadcastFileError(String filename) {
			final Intent intent = new Intent();
			intent.setAction("com.selrelio.jibreen.maha.AudioCache.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selrelio.jibreen.maha.extra.FILE", filename); 
			sendBroadcast(intent);
			}

	/**
	 * Turns FileDownloader broadcasts into store states. Starting: DOWNLOADING. Finished: the
	 * downloaded flag and DOWNLOADED. Then CANCELLED or ERROR. Any URI not in the current store is
	 * ignored, for example one whose map was replaced by a cache switch.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver 
	{
		final AudioCacheService service;

	    public FileDownloaderReceiver(AudioCacheService parent) {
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
	    		// Sets the downloaded flag that download() later checks for its cache-hit
	    		// shortcut.
	    		service.store.setDownloaded(from_uri, true);
	    		service.store.setStatus(from_uri, CacheState.DOWNLOADED);
	    		boolean autoPlay = intent.getBooleanExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", false);
	    		service.broadcastDownloaded(from_uri, res_path, autoPlay);
	    	}
	    }
	    else if ("com.selrelio.jibreen.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String from_uri = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
	    	if (from_uri != null && from_uri.length() > 0 && service.store.contains(from_uri)) {
				// For a cancelled download only the status changes; no AudioCache broadcast is
				// sent from here.
				service.store.setStatus(from_uri, CacheState.CANCELLED);
	    	}
		}
		else if ("com.selrelio.jibreen.maha.FileDownloader.broadcast.ERROR".equals(action)) {
			String from_uri = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
	    	if (from_uri != null && from_uri.length() > 0 && service.store.contains(from_uri)) {
				// The message broadcast is used when the downloader gave a non-empty error text.
				// Otherwise the generic error broadcast with an empty FILE goes out.
				service.store.setStatus(from_uri, CacheState.ERROR);
				String errMsg = intent.getStringExtra("com.selrelio.jibreen.maha.extra.ERROR_MESSAGE");
				if (errMsg != null && errMsg.length() > 0) {
					service.broadcastErrorMessage(from_uri, errMsg);
				} else {
					service.broadcastError();
				}
	    	}
		}
		}
	}

	/**
	 * Acts only on results for savingFile; results for any other name are ignored. SAVED,
	 * CANCELLED and ERROR all free the save slot and then start the pending load, so a cache
	 * switch goes ahead even when the save did not succeed.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver 
	{
		final AudioCacheService service;

	    public AudioCacheSaverReceiver(AudioCacheService parent) {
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

	/**
	 * On LOADED for loadingFile, the map carried in the intent becomes the whole store and
	 * currentFile is set. CANCELLED and ERROR only clear the load state, keeping the previous
	 * store and currentFile.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver 
	{
		final AudioCacheService service;

	    public AudioCacheLoaderReceiver(AudioCacheService parent) {
	    	service = parent;
	    }

	  @Override
	  public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();    
	    if ("com.selrelio.jibreen.maha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	    	final String filename = intent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
	    	if (filename != null && filename.equals(service.loadingFile)) {
	    		service.currentFile = filename;
	    		// The previous map is dropped; from now on every item lookup reads the loaded map.
	    		service.store = (AudioCacheMap) intent.getParcelableExtra("com.selrelio.jibreen.maha.extra.AUDIO_CACHE");
	    		if (filename.equals(service.pendingFile)) {
					service.pendingFile = "";
				}
	    		// The new map's listener is built from this receiver, not from the service as in
	    		// onCreate.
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
}
