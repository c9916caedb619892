/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a broadcast in category DEFAULT. A load reads a
 * PlaylistFile, rejects it when it is older than the allowed age, and publishes the resulting
 * Playlist in the static currentPlaylist. An expand reads that same static playlist, rebuilds it
 * with tracks from four string-array resources, replaces it and may then save it to a private
 * file. Each step writes its ExpandStatus to a private SharedPreferences entry, so other
 * components can poll progress through readStatus and its helpers. A cancel intent is handled in
 * onStartCommand on the main thread, where it sets flags and task states that the worker checks.
 */
package com.selrelio.jibreen.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast14415_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file holding the single STATUS entry that setStatus writes and
	 * readStatus reads.
	 */
	protected static final String PREFERENCES_KEY = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager";
    public static final String ACTION_LOAD = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILENAME = "com.selrelio.jibreen.maha.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.selrelio.jibreen.maha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrelio.jibreen.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.selrelio.jibreen.maha.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_FILES_RES_ID = "com.selrelio.jibreen.maha.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.selrelio.jibreen.maha.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selrelio.jibreen.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.selrelio.jibreen.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_PLAYLIST_ID = "com.selrelio.jibreen.maha.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.ERROR";
    
    /**
     * Shared by every instance and thread. It is set by a successful load or expand, or by
     * setCurrentPlaylist, and it is the input to both expand and save. It stays null until one of
     * these sets it.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set on this instance. setStatus mirrors it into preferences, and it is sent as
     * EXTRA_STATUS in the error and not-loaded broadcasts.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
    /**
     * Volatile because the main thread reads and marks these in onStartCommand and onDestroy while
     * the worker thread in onHandleIntent replaces them.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel intent and never cleared on this instance, so a later load or expand that
	 * this instance handles is reported as cancelled.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    public Podcast14415_PlaylistManager() {
        super("Podcast14415_PlaylistManager");
    }

    /**
     * Returns a Playlist only when the file loads, is valid and is fresh; otherwise it returns
     * null with the reason in status (STALE, NOT_FOUND or ERROR_LOADING). An invalid or errored
     * file returns null without touching status. The file object stays in playlistFile so that
     * cancel and onDestroy can mark it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
    	Playlist result = null;
    	playlistFile = new PlaylistFile();
		try {
			if (playlistFile != null) {
				// The clock is read before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if ( (playlistFile.isInvalid()) || (playlistFile.taskStatus == TaskStatus.ERROR) ) {
					result = null;
				}
				else {
					long age = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the check off, and a timestamp in the future
					// (negative age) also counts as stale. For example, with maxAge 86400000 and a
					// file saved 90000000 ms ago, age exceeds maxAge, so status becomes STALE and
					// the result is null.
					if ( (maxAgeMilliSeconds > 0) && (age < 0 || age > maxAgeMilliSeconds) ) {
						setStatus(ExpandStatus.STALE);
					}
					else {
						result = new Playlist(playlistFile, this);
						setStatus(ExpandStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(ExpandStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ExpandStatus.ERROR_LOADING);
		}
		return result;
	}
    
    /**
     * Writes the playlist to a private app file through PlaylistFile.write. On success it
     * broadcasts PLAYLIST_SAVED with the file name; otherwise it broadcasts ERROR with
     * ERROR_SAVING. A null playlist, or a null or empty name, fails at once without touching
     * storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    	else {
            setStatus(ExpandStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
	        try {
		        if (playlistFile != null) {
		        	playlistFile.taskStatus = TaskStatus.RUNNING;
		            DataOutputStream out = null;
		            try {
		                // MODE_PRIVATE replaces any existing file of the same name.
		                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
		                playlistFile.write(out);
		            	// DONE is set only after write returns without throwing.
		            	playlistFile.taskStatus = TaskStatus.DONE;
		            } catch (IOException e) {
		            	playlistFile.taskStatus = TaskStatus.ERROR;
						// Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error;
						// the finally block still flushes and closes first.
						throw e;
		            } finally {
		                if (out != null) {
		                	// The nested finally makes close run even if flush throws; an
		                	// exception from either one also reaches the outer catch.
		                	try {
		                		out.flush();
		                	} finally {
		                		out.close();
		                	}
		                }
		            }
		            // Reached only when write, flush and close have all succeeded.
		            setStatus(ExpandStatus.SAVED);
		    		Intent savedIntent = new Intent();
		    		savedIntent.setAction(Podcast14415_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		    		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		savedIntent.putExtra(Podcast14415_PlaylistManager.EXTRA_FILENAME, filename);
		    		sendBroadcast(savedIntent);
		        }
	        } catch (IOException e) {
				e.printStackTrace();
	            setStatus(ExpandStatus.ERROR_SAVING);
	            broadcastError(filename, null);
			}
    	}
    }
    
    /**
     * Updates the field and persists the enum name with commit, which writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(ExpandStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (null != prefs) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
			    editor.putString("STATUS", status.name());
			    editor.commit();
	        }
        }
    }
    
    /**
     * Sends BROADCAST_ERROR with the current status name, adding the file name and playlist id
     * only when they are non-null. Callers set status first, so the extra names the failure.
     */
    private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(Podcast14415_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast14415_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Podcast14415_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(Podcast14415_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
    }
    
    /**
     * Returns UNKNOWN until a status has been stored. Otherwise it parses the stored name with
     * valueOf, which throws IllegalArgumentException for a name that is not in ExpandStatus.
     */
    static ExpandStatus readStatus(ContextWrapper context) {
    	ExpandStatus result = ExpandStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    	if (null != prefs && prefs.contains("STATUS")) {
    		result = ExpandStatus.valueOf(prefs.getString("STATUS", ExpandStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    /**
     * These checks read the persisted status rather than a service field, so any component can
     * call them without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
	    return ExpandStatus.EXPANDING == readStatus(context);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	ExpandStatus status = readStatus(context);
	    return (ExpandStatus.LOADING == status || ExpandStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	ExpandStatus status = readStatus(context);
	    return (ExpandStatus.SAVING == status || ExpandStatus.EXPANDING == status);
    }
    
    /**
     * Lets other code supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect even while
    	// the worker is still busy with an earlier intent.
    	if (intent != null) {
    		String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistFile != null) {
                	playlistFile.taskStatus = TaskStatus.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
        		// stopSelf with no start id asks the service to stop whatever starts are pending,
        		// which leads to onDestroy.
        		stopSelf();
            }    		
    	}
    	// The superclass queues the intent for onHandleIntent; a cancel intent is queued too and
    	// is ignored there.
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// Marks an unfinished load as cancelled, except while SAVING, so the task state of a write
		// in progress is left alone.
		if ((status != ExpandStatus.SAVING) && (playlistFile != null)
		   && (playlistFile.taskStatus == TaskStatus.PENDING || playlistFile.taskStatus == TaskStatus.RUNNING)) {
        	playlistFile.taskStatus = TaskStatus.CANCELLED;
    	}
		if ( (playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the name is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(ExpandStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default max age is one day.
	            long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            // A null or empty name goes straight to ERROR_LOADING without reading anything.
	            if ((null != filename) && (!"".equals(filename))){
		    		Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
		            // Cancellation is checked before the result, so a load that finished is still
		            // discarded when cancel arrived. An invalid file is reported here as
		            // CANCELLED_LOADING, and the builder check refers to one left by an earlier
		            // expand on this instance.
		            if ( (cancelled) || ( (playlistFile != null) && (playlistFile.isInvalid()) )
		               || ( (playlistExpander != null) && (playlistExpander.isCancelled()) ) ) {
	                    setStatus(ExpandStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
		            }
		            else if (newPlaylist != null) {
		            	Intent playlistLoadedIntent = new Intent();
		            	playlistLoadedIntent.setAction(Podcast14415_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		            	playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Published before the broadcast, so receivers that call
		                // getCurrentPlaylist see the new playlist.
		                currentPlaylist = newPlaylist;
		            	playlistLoadedIntent.putExtra(Podcast14415_PlaylistManager.EXTRA_FILENAME, filename);
		            	sendBroadcast(playlistLoadedIntent);
		            }
		            else {
		        		// A null result with no cancel means the file was stale, missing or
		        		// unreadable. Status tells receivers which: STALE, NOT_FOUND,
		        		// ERROR_LOADING, or LOADING when the file's task ended in ERROR.
		        		Intent playlistNotLoadedIntent = new Intent();
		        		playlistNotLoadedIntent.setAction(Podcast14415_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		        		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		playlistNotLoadedIntent.putExtra(Podcast14415_PlaylistManager.EXTRA_STATUS, status.name());
	            		playlistNotLoadedIntent.putExtra(Podcast14415_PlaylistManager.EXTRA_FILENAME, filename);
		        		sendBroadcast(playlistNotLoadedIntent);
			        }
	            }
	            else {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename, null);
	            }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(ExpandStatus.EXPANDING);
            	// Local copy of the shared playlist, so a concurrent setCurrentPlaylist cannot
            	// swap it during the build.
            	Playlist playlist = currentPlaylist;
	    		Playlist newPlaylist = null;
            	if (playlist != null) {
	                final String playlistID = playlist.getId();
	                // A missing resource id defaults to 0, which is not a valid resource id, so
	                // getStringArray would throw Resources.NotFoundException.
	                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty name disables saving whatever the flag says. A null name passes
		            // this check, so with the flag set savePlaylist receives null and reports
		            // ERROR_SAVING.
		            final boolean shouldSaveAfterExpanding = 
		            		   (!"".equals(filename))
		            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    }
                    else {
			    		if (playlist != null) {
			                Resources res = getResources();
			                if (res != null) {
		                        // Stored in the field before building, so a cancel from the main
		                        // thread can reach it.
		                        playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getContext());
		                        if (playlistExpander != null) {
			            	        String[] files = res.getStringArray(filesResID);
			            	        String[] titles = res.getStringArray(titlesResID);
			            	        String[] descriptions = res.getStringArray(descriptionsResID);
			            	        String[] trackTypes = res.getStringArray(trackTypesResID);
		                    		// Starts from the current playlist's title, description,
		                    		// author and artwork, then adds the resource tracks. If build
		                    		// returns null, the request ends as ERROR_EXPANDING below
		                    		// unless it was cancelled.
		                    		newPlaylist = 
		            		    		playlistExpander.setTitle(playlist.getTitle())
	            			    		.add(playlist.getDescription())
	            			    		.add(playlist.getAuthor())
	            			    		.add(playlist.getArtwork())
			                    		.addTracks(files, titles, descriptions, trackTypes)
	            			    		.build();
		                        }
			                }
                        }
                    }
                    // Checked first, so a builder cancelled during the build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
		            else if (newPlaylist != null) {
                        setStatus(ExpandStatus.EXPANDED);
		            	Intent playlistExpandedIntent = new Intent();
		                playlistExpandedIntent.setAction(Podcast14415_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The shared playlist is replaced before the broadcast, so receivers see
		                // the expanded version.
		                currentPlaylist = newPlaylist;
		            	playlistExpandedIntent.putExtra(Podcast14415_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.getId());
		            	sendBroadcast(playlistExpandedIntent);
	                    // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
	                    // first and then SAVED or ERROR.
	                    if (shouldSaveAfterExpanding) {
	                    	savePlaylist(newPlaylist, filename);
	                    }
		            }
		            else if (!cancelled) {
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
		            }
            	}
	            else {
                    // No playlist has been loaded or set yet, so there is nothing to expand.
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
	            }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well because savePlaylist sets SAVING only when its arguments are
                // usable; otherwise it goes straight to ERROR_SAVING.
                setStatus(ExpandStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Saves whatever playlist is shared now; a null one gives ERROR_SAVING.
		        savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
}
