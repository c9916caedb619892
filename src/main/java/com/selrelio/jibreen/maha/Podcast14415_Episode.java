/*
 * Shows one episode of a shared podcast playlist and controls its playback and its offline copy.
 * It binds to AudioService for playback and AudioCacheService for downloads and per-item state,
 * and listens for broadcasts from the player, the file downloader and the cache. Every receiver
 * drops broadcasts whose URI is not getCurrentUri(), so `playlist` and `currentTrack` are the
 * shared state that all handlers compare against. onStart loads the track, binds both services and
 * registers the receivers; onStop saves the cache, unbinds and unregisters, so both service fields
 * are null outside that window. The cache's item size value is written with seek positions, so
 * each URI keeps its last position between visits.
 */
package com.selrelio.jibreen.maha;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * The inner receivers, connections and listeners are non-static, so they read and write this
 * activity's fields directly on the main thread.
 */
public class Podcast14415_Episode extends SherlockActivity {

	/**
	 * BroadcastReceiver to be notified when the cache service changes state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Clears the status text some time after a deletion.
		 */
		final class ClearStatusRunnable implements Runnable {

			@Override
			public void run() {
				// The handler posts this 4500 ms after a delete broadcast. It clears
				// unconditionally, so any status text set in the meantime is also wiped.
				setStatusMessage("");
			}

		}

		/**
		 * Branches on the action. Every branch except LOADED first checks the broadcast's URI
		 * against getCurrentUri(), so events for other episodes leave this screen alone.
		 */
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
			
			// The file name matches the one onStop saves the cache under, so menus are refreshed
			// only once this podcast's cache has been read back.
			if ("com.selrelio.jibreen.maha.AudioCache.broadcast.LOADED".equals(action)) {
					final String filename = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FILENAME");
					if (filename != null && filename.equals("Podcast14415_cache.dat")) {
						updateMenuItems();
					}
			} else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Only the menus change here: the download and cancel items follow the cache's new
				// DOWNLOADING state.
				final String fromUri = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.DOWNLOADED".equals(action)
                            || "com.selrelio.jibreen.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and an item that was already cached are handled the same
				// way: hide the progress bar, refresh the menus, then either start playback or
				// mark the item downloaded.
				final String fromUri = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// The progress bar is looked up lazily, because no earlier handler may have
					// needed it yet.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
				
					updateMenuItems();
					
					// The download-and-play context item sets AUTOPLAY true when it has to start
					// the cache service by intent, so the finished download turns straight into
					// playback here.
					if (receivedIntent.getBooleanExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", false)) {
						final Intent intent = new Intent("com.selrelio.jibreen.maha.audio.action.PLAY", null, 
                            getApplicationContext(), AudioService.class);
						
                        setCacheState(CacheState.PLAYING);
                        if (fromUri != null && audioCache != null
                                && playlist != null) {
                            // When the audio service is bound, its current position is stored with
                            // the status through setItemStatus; without a service the position
                            // stays -1 and only the status is stored.
                            int pos = -1;
                            if (audioService != null) {
                                pos = audioService.getPosition();
                            }
                            if (pos != -1) {
                                audioCache.setItemStatus(fromUri, pos,
                                        CacheState.PLAYING);
                            } else {
                                audioCache.setStatus(fromUri,
                                        CacheState.PLAYING);
                            }
                        }
						intent.putExtra("com.selrelio.jibreen.maha.extra.TRACK_INDEX", currentTrack);
						// AudioServiceReceiver reacts only to state broadcasts whose player type
						// is 2, so tagging the request with 2 keeps the later state updates
						// visible to this screen.
						intent.putExtra("com.selrelio.jibreen.maha.extra.PLAYER_TYPE", 2);	// Force this player (if multi player)
						
						// startAudioService also binds when not yet bound, so the seek bar can
						// follow the new playback.
						startAudioService(intent);
					} else {
                        setCacheState(CacheState.DOWNLOADED);
                        if (fromUri != null && audioCache != null
                                && playlist != null) {
                            int pos = -1;
                            if (audioService != null) {
                                pos = audioService.getPosition();
                            }
                            if (pos != -1) {
                                audioCache.setItemStatus(fromUri, pos,
                                        CacheState.DOWNLOADED);
                            } else {
                                audioCache.setStatus(fromUri,
                                        CacheState.DOWNLOADED);
                            }
                        }
                    }
				}
			} else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.DELETED".equals(action)) {
	            String fromUri = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// The "deleted" text is shown, then cleared 4500 ms later by
					// ClearStatusRunnable, and a long toast confirms the deletion.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						handler.postDelayed(new ClearStatusRunnable(), 4500);
					}
					
					Toast.makeText(Podcast14415_Episode.this, context.getString(R.string.downloaded_file_deleted), 
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
	            String fromUri = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					setCacheState(CacheState.CANCELLED);

					updateMenuItems();	
				}				
			} else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.ERROR".equals(action)) {
	            // Unlike the other cache branches, this one reads the URI from the FILE extra, not
	            // FROM_URI.
	            String fromUri = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FILE");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					final String errorMessage = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.ERROR_MESSAGE");
					// With a message the status shows the formatted error text; with none it falls
					// back to the ERROR state's display string.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setCacheState(CacheState.ERROR);
					}
					updateMenuItems();	
				}
			} else if ("com.selrelio.jibreen.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            final String file = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FILE");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentUri())) {
					final String state = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.STATUS");
					if (state != null) {
						// Enum.valueOf throws IllegalArgumentException if the STATUS extra is not
						// the exact name of a CacheState constant.
						final CacheState cacheState = CacheState.valueOf(state);

                        setCacheState(cacheState);

                        updateMenuItems();
					}
				}
			}
		}

    }
	

class AudioCacheServiceConnection implements ServiceConnection {

    public void onServiceConnected(ComponentName className, IBinder service) {
            // Keep a reference to the bound cache service.
            Podcast14415_Episode.this.audioCache = ((ServiceBinder)service).getService();
            // Clearing the binding flag lets onStart tell a finished bind from one still in
            // flight, so it does not call bindService twice.
            cacheServiceBound = true;
            cacheServiceBinding = false;
            // The track was shown before the cache connected: show its cache state and saved position now.
            if (playlist != null && playlist.isValidIndex(currentTrack)) {
                updateCacheStatus(getCurrentUri());
                restoreSeekPosition(getCurrentUri());
            }
    }

    /**
     * Android calls this when the service's process is lost. With both flags cleared, the next
     * onStart binds again.
     */
    public void onServiceDisconnected(ComponentName className) {
            Podcast14415_Episode.this.audioCache = null;
            cacheServiceBound = false;
            cacheServiceBinding = false;
    }
}

	/**
	 * This implementation of {@link ServiceConnection} will be used to manage the 
	 * underlying audio player.
	 */
final class AudioServiceConnection implements ServiceConnection {

    public void onServiceConnected(ComponentName className, IBinder service) {
            // Keep a reference to the bound audio service.
            Podcast14415_Episode.this.audioService = ((ServiceBinder)service).getService();
            // The bound and binding flags follow the same protocol as the cache connection, and
            // onStart checks them before binding.
            audioServiceBound = true;
            audioServiceBinding = false;
            // The track was shown before the service connected: take the bar's length and position from it.
            updateSeekBar();
    }

    public void onServiceDisconnected(ComponentName className) {
            // Clearing the service reference turns off every check that requires `audioService !=
            // null`, such as the seek bar ticker and the current-track tests.
            Podcast14415_Episode.this.audioService = null;
            audioServiceBound = false;
            audioServiceBinding = false;
    }
}

	/**
	 * BroadcastReceiver to be notified when the audio player changes state. If
	 * this receiver receives a message matching the current track then the
	 * play, pause and stop buttons will be updated accordingly.
	 */
public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * The broadcast's player type, track and item decide whether a state change concerns this
		 * screen. Position, track and error broadcasts are handled separately below.
		 */
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
			
			if ("com.selrelio.jibreen.maha.broadcast.STATE_CHANGED".equals(action)) {
                final String state = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.STATE");
                final int playerType = receivedIntent.getIntExtra("com.selrelio.jibreen.maha.extra.PLAYER_TYPE", 0);
                
                final AudioItem currentItem = receivedIntent.getParcelableExtra("com.selrelio.jibreen.maha.extra.CURRENT_ITEM");
				// A state counts only if it comes from player type 2, the playlist's current index
				// is this screen's track, and the broadcast item is the playlist's current item;
				// any other state resets this screen to stopped.
				if (playerType == 2 && (playlist != null) 
                        && currentItem != null && playlist.getCurrentIndex() == currentTrack
                        && currentItem.isSameItem(playlist.getCurrentItem())) {
					final PlayerState playerState = PlayerState.valueOf(state);

                    // Update the play/pause button.
                    updatePlayPauseButtons(playerState == PlayerState.Playing);

                    // While playing, updateSeekBar starts progressRunnable, which moves the bar
                    // every second, so the pause-time ticker is stopped to avoid two update loops.
                    if (playerState == PlayerState.Playing) {
                        // Player has started playback so update the seek bar.
                        updateSeekBar();
                        stopTicker();

                        // A download state in the cache is shown instead of PLAYING.
                        setCacheState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));

                    } else if (playerState == PlayerState.Paused) {
                        // If paused then start the ticker.

                        startTicker();

                        // While paused, the ticker keeps the bar and time text in step with the
                        // service position, hiding the time text until stopTicker shows it again.
                        setCacheState(CacheState.PAUSED);

                    } else if (playerState == PlayerState.Stopped) {
                        // Playback stopped so reset seek values to zero.
                        resetProgress();
                        stopTicker();

                        // For example, if the cache reports DOWNLOADED for this URI, the status
                        // reads "downloaded" rather than showing nothing for STOPPED.
                        setCacheState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));

                    } else if (playerState == PlayerState.Preparing) {
                        // Pause the ticker when preparing.

                        stopTicker();

                        // "Buffering" is shown only for a remote item with no downloaded copy,
                        // since a cached or local file plays without buffering.
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(currentTrack);
                            if (item != null && item.isRemote() && (audioCache == null || !audioCache.isDownloaded(item.getUri()))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
					
					// Once playback starts, the playlist's current index may differ from the shown
					// track, so the goto item is re-evaluated.
					if (PlayerState.valueOf(state) == PlayerState.Playing) {
						updateGotoMenu();
					}
				} else {
					// The state message from the audio player isn't for this particular track so
					// assume the media player has stopped.
					
					// Reset progress.
                    resetProgress();
					
					// Change play icon to play.
					updatePlayPauseButtons(false);
					
					// Stop the ticker.
					stopTicker();
				}
			} else if ("com.selrelio.jibreen.maha.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FILE");

                // Only broadcasts for this episode move the bar. The position is also stored as
                // the item's size value, so a later visit restores it through restoreSeekPosition.
                if (isCurrentFile(file)) {
                    // Update the seek bar progress
                    final int progress = receivedIntent.getIntExtra("com.selrelio.jibreen.maha.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TextFormatter.formatTime(progress));
                    }
                    if (audioCache != null) {
                        audioCache.setItemSize(file, progress);
                    }
                }
			} else if ("com.selrelio.jibreen.maha.broadcast.TRACK_CHANGED".equals(action)) {
                // If the track index is the same as the current track then there is no need to
                // reload the current track.  If the track has changed externally to this player
                // then load up the new track.
                final int track = receivedIntent.getIntExtra(
                    "com.selrelio.jibreen.maha.extra.TRACK_INDEX", -1);
                // A missing track extra reads as -1. Only a track different from the shown one is
                // loaded, so repeated broadcasts for the same track don't rebuild the screen.
                if (track != currentTrack) {
                    loadTrack(track);
                }
			} else if ("com.selrelio.jibreen.maha.broadcast.ERROR".equals(action)) {
                // The error state is shown only while the audio service is bound.
                if (audioService != null) {
                    setCacheState(CacheState.ERROR);
                }
            }
		}

    }

/**
 * Follows the file downloader's progress, cancellation and errors for the current episode and
 * mirrors them in the status text, the download progress bar and the menus.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
			
			if ("com.selrelio.jibreen.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// Both counts default to 0 when the extra is missing. A total of 0 takes the
					// else branch, which shows only the bytes received so far.
					long progressBytes = receivedIntent.getLongExtra("com.selrelio.jibreen.maha.extra.PROGRESS_BYTES", 0);
					long totalBytes = receivedIntent.getLongExtra("com.selrelio.jibreen.maha.extra.TOTAL_BYTES", 0);	
					if (totalBytes > 0) {
                        setStatusMessage(TextFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so the long byte counts are passed in
						// kilobytes from TextFormatter.toKilobytes.
						int kbytesProgress = TextFormatter.toKilobytes(progressBytes);
						int kbytesTotal = TextFormatter.toKilobytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(kbytesTotal);
							downloadProgress.setProgress(kbytesProgress);
							// For example, 500 of 1000 kB keeps the bar visible; 1000 of 1000
							// hides it, because the download is complete.
							downloadProgress.setVisibility((kbytesProgress < kbytesTotal) ? View.VISIBLE : View.GONE);
						}
					} else {
                        setStatusMessage(TextFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateMenuItems();
				}
			} else 	if ("com.selrelio.jibreen.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A cancelled download shows the CANCELLED state, hides the bar and refreshes
					// the menus so the download item can come back.
					setCacheState(CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					
					updateMenuItems();
				}
			} else if ("com.selrelio.jibreen.maha.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					final String message = receivedIntent.getStringExtra("com.selrelio.jibreen.maha.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// A non-empty message replaces the status text; otherwise the ERROR
						// state's display string is shown. The progress bar is hidden either way.
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setCacheState(CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					
					updateMenuItems();
				}
			} 
		}

}

	/**
	 * A {@link android.view.View.OnClickListener} that will be assigned to the play button.
	 */
private final class PlayClickListener implements View.OnClickListener {
	/**
	 * Plays in `playMode`, which onStart reloads from the preferences each time the screen starts.
	 */
	public void onClick(View v) {
        playWithMode(playMode);
	}
    
}

	/**
	 * A {@link View.OnClickListener} that will be assigned to the pause button.
	 */
private final class PauseClickListener implements View.OnClickListener {
	public void onClick(View v) {
        // A pause is sent only when the service holds this playlist at the shown track, so the
        // button cannot pause another episode.
        if (isCurrentTrackPlaying()) {
            pausePlayback();
        }
	}
}

	/**
	 * Runnable implementation to update the progress indicator on the seek bar.
	 */
final class ProgressRunnable implements Runnable {
		/**
		 * Moves the seek bar to the service position and posts itself again every
		 * PROGRESS_UPDATE_INTERVAL ms while the service reports playing. Once playback stops, the
		 * chain ends on its own.
		 */
		public void run() {
	        if (audioService != null) {
	        	if (getSeekBar() != null) {
		            long pos = audioService.getPosition();
		            seekBar.setProgress((int)pos);
		            // Repeat the update every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast14415_Episode.this.progressRunnable, PROGRESS_UPDATE_INTERVAL);
                    }
	        	}
	        }
		}
	}
	
final class SeekListener implements SeekBar.OnSeekBarChangeListener {
	/**
	 * userTouch is true during a drag. reenable records that the ticker was stopped when the drag
	 * began. seekPosition holds the last dragged value, which is applied on release.
	 */
	boolean userTouch = false;
	boolean reenable = false;
	int seekPosition;
	
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Update text indication of current position.
    	if (userTouch || reenable && isCurrentTrackPlaying()) {
    		seekPosition = progress;
            Podcast14415_Episode.this.setCurrentTimeText(TextFormatter.formatTime(progress));
    	}
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    	userTouch = true;
    	// isCurrentTrackPlaying() is false when audioService is null, and the && short-circuits,
    	// so isPlaying() is only called on a bound service.
    	if (isCurrentTrackPlaying() && audioService.isPlaying()) {
			// Stop the ticker.
        	stopTicker();
    		reenable = true;
    	}
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    	userTouch = false;
    	
    	// Seek player to new location.
    	if (isCurrentTrackPlaying()) {
            // The seek happens only when the service holds this playlist at this track. The new
            // position is then saved in the cache and the status shows PLAYING.
            audioService.seekTo(seekPosition);
            // After the seek, the cache records PLAYING and stores the new position as the item's
            // size value, so restoreSeekPosition returns it later.
            if (audioCache != null && isCurrentTrackPlaying()) {
                audioCache.setStatus(
                        getCurrentUri(), CacheState.PLAYING);
                audioCache.setItemSize(getCurrentUri(),
                        seekPosition);
            }
            setCacheState(CacheState.PLAYING);
    	}
    	
		// The ticker restarts only if it was stopped at drag start and the same track is still
		// playing.
		if (reenable && isCurrentTrackPlaying() && audioService != null && audioService.isPlaying()) {
    		if (getSeekBar() != null) {
                startTicker();
    		}
		}
    	// Reset so the next drag begins without a stale restart request.
    	reenable = false;
    }
}

    /**
     * The Runnable that ProgressTicker repeats; it moves the seek bar and time text to the service
     * position through an explicit reference to the activity.
     */
    private final class TickerCallback implements Runnable {

        private final Podcast14415_Episode episode;

        private TickerCallback(Podcast14415_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            if (episode.audioService != null && episode.playlist != null
                    && episode.getSeekBar() != null) {
                long pos = episode.audioService.getPosition();
                // The time text is hidden while the ticker runs; stopTicker makes it visible
                // again.
                if (episode.currentTimeText != null
                        && episode.currentTimeText.getVisibility() == View.VISIBLE) {
                    episode.currentTimeText
                            .setVisibility(View.INVISIBLE);
                }

                episode.seekBar.setProgress((int) pos);
                episode.setCurrentTimeText(TextFormatter
                        .formatTime((int) pos));
                // Repeat the update

                if (episode.audioService.isPrepared()) {
                    // The callback posts itself again on the ticker's handler at the ticker's
                    // interval while the service is prepared. stopTicker removes any pending post,
                    // which ends the loop.
                    episode.progressTicker.handler.postDelayed(this, episode.progressTicker.interval);
                }
            }
        }
    }

	/**
	 * Delay in milliseconds between progressRunnable updates.
	 */
	private final static int PROGRESS_UPDATE_INTERVAL = 1000;
	/**
	 * Dialog id handled by onCreateDialog.
	 */
	private final static int DIALOG_PROGRESS = 0;
	
	/**
	 * The context menu items share group 0. Their ids, 11 to 19, are compared in
	 * onContextItemSelected; the options menu uses resource ids instead.
	 */
	private final static int MENUITEM_GROUP = 0;
	
	private final static int MENUITEM_DOWNLOAD_AND_PLAY = 11;
	private final static int MENUITEM_DOWNLOAD = 12;
	private final static int MENUITEM_CANCEL_DOWNLOAD = 13;
	private final static int MENUITEM_STREAM = 14;
	private final static int MENUITEM_PLAY_DOWNLOADED = 15;
	private final static int MENUITEM_PAUSE = 16;
	private final static int MENUITEM_STOP = 17;
	private final static int MENUITEM_REWIND = 18;
	private final static int MENUITEM_DELETE = 19;
	
	// Whether downloading is offered.
	private static boolean downloadAllowed = true;
	
	/**
	 * Shared by all instances; it supplies the action bar's screen title in onCreate.
	 */
	private static TrackerHelper trackerHelper = new TrackerHelper();
	
	/** 
	 * The audio caching service.
	 */
	AudioCacheService audioCache;
	
	/**
	 * Created and registered in onStart, unregistered and set to null in onStop. The null check in
	 * onStart prevents a second registration.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	boolean cacheFlag;

	// The current playlist
	Playlist playlist;
	
	// Menu items
	private MenuItem gotoTrackItem;
	/**
	 * The menu item fields are filled in onCreateOptionsMenu and stay null until the options menu
	 * exists, so every use checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Views
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * The view fields are found lazily on first use. onStop sets statusText and seekBar to null so
	 * they are looked up again after a restart.
	 */
	private TextView statusText;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

	/**
	 * The bound and binding flags together keep onStart from issuing a second bindService while
	 * one is pending or already done.
	 */
	boolean audioServiceBound;
    private boolean audioServiceBinding;

	/** 
	 * The audio service manages the playback.
	 */
	AudioService audioService;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * The same two-flag protocol, for the cache service connection.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;

    // The podcast.
    int podcastId = -1;
	
	// Current track
	int currentTrack = -1;

    // Whether sharing is enabled (true) or not (false = default)
    private boolean shareEnabled = false;

    // Play mode
    PlayMode playMode = PlayMode.STREAM;
	
	// Handler
	final Handler handler = new Handler();
	
/**
 * These listeners are created once, so updatePlayPauseButtons swaps between the same two objects
 * on the buttons container.
 */
private PlayClickListener playListener = new PlayClickListener();
private PauseClickListener pauseListener = new PauseClickListener();
private ServiceConnection audioConnection = new AudioServiceConnection();
private ServiceConnection cacheConnection = new AudioCacheServiceConnection();
/**
 * The ticker wraps a TickerCallback, and startTicker and stopTicker switch it on and off through
 * the ticker's running flag.
 */
private ProgressTicker progressTicker = new ProgressTicker(new TickerCallback(this));
Runnable progressRunnable = new ProgressRunnable();

	/**
	 * Looks up the seek bar once and caches it. Callers check the return value and then use the
	 * `seekBar` field directly.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * This returns the cache's status for the URI, or the fallback when the cache is unbound or
	 * reports NONE, PLAYING or PAUSED (player states this screen stores, which may be stale). For
	 * example, PAUSED with fallback STOPPED yields STOPPED.
	 */
	final CacheState resolveCacheState(String episodeUri, CacheState playingDownloadedState) {
		CacheState state;
		
    	// With no cache bound, the state is NONE, so the fallback is returned.
    	if (audioCache != null) {
          state = audioCache.getStatus(episodeUri);
	    } else {
	      state = CacheState.NONE;
	    }
		
        // Fall back to the given state if the cache knows nothing about the item's download.
        return state == CacheState.NONE || state == CacheState.PLAYING || state == CacheState.PAUSED
                ? playingDownloadedState : state;
	}

/**
 * Shows the item at `track` and syncs the status, seek bar, menus and buttons with the cache and
 * the player. An index with no item leaves everything untouched, including `currentTrack`.
 */
private void loadTrack(int track) {
	// Update the UI to the new metadata container.
	if (playlist != null) {
		final AudioItem item = playlist.getItem(track);
		if (item != null) {
			String pubDate = "";
			
			currentTrack = track;

			// Extract episode info from item
			String title = item.getTitle();
			String description = item.getDescription();
			
			// A parseable date is shown as a relative, abbreviated time span measured in minutes
			// or more from now. An unparseable date is shown as the raw string.
			if (item.getPubDate() != null && item.getPubDate().length() > 0) {
                Date publicationDate = DateParser.parse(item
						.getPubDate());
				
                Date currentDate = new Date();
				if (publicationDate != null) {
                    pubDate = DateUtils.getRelativeTimeSpanString(
							publicationDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					pubDate = item.getPubDate();
				}
			}
			
			// Update the title.
			TextView titleText = (TextView) findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(title);
			}
			
			// Display track number
			TextView trackText = (TextView) findViewById(R.id.track_text);
			if (currentTrack != -1 && playlist != null) {
				// The index is shown 1-based, so track 0 in a 12-item playlist shows as 1 of 12.
				String nowOfTotal = getString(R.string.x_of_y, currentTrack+1, playlist.size());
				
				if (trackText != null) {
					trackText.setText(nowOfTotal);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}			
								
			// Update the publication date.
			TextView pubDateText = (TextView) findViewById(R.id.date_text);
			if (pubDate != null && pubDate.length() > 0) {
				if (pubDateText != null) {
					pubDateText.setText(pubDate);
					pubDateText.setVisibility(View.VISIBLE);
				}
			} else {
				if (pubDateText != null) {
					pubDateText.setVisibility(View.GONE);
				}
			}
			
			// Update the description.
			TextView descriptionText = (TextView) findViewById(R.id.description_text);
			if (descriptionText != null) {
				// A null description shows the placeholder text instead of leaving the previous
				// episode's text.
				if (description != null) {
					descriptionText.setText(description);
				} else {
					descriptionText.setText(getString(R.string.no_description));
				}
			}
			
			// Show "Attribute to" section if it has a value
			TextView attributeToHeading = (TextView) findViewById(R.id.artist_heading);
			View attributeToLine = findViewById(R.id.artist_line);
			TextView attributeToText = (TextView) findViewById(R.id.artist_text);
			
			String attributeTo = "";
			if (attributeTo != null && attributeTo.length() > 0) {
				if (attributeToHeading != null) {
					attributeToHeading.setVisibility(View.VISIBLE);
				}
				if (attributeToLine != null) {
					attributeToLine.setVisibility(View.VISIBLE);
				}
				if (attributeToText != null) {
					attributeToText.setText(attributeTo);
					attributeToText.setVisibility(View.VISIBLE);
				}
			} else {
				if (attributeToHeading != null) {
					attributeToHeading.setVisibility(View.GONE);
				}
				if (attributeToLine != null) {
					attributeToLine.setVisibility(View.GONE);
				}
				if (attributeToText != null) {
					attributeToText.setVisibility(View.GONE);
				}
			}
			
			// Show the cache state and the saved position of this item.
			updateCacheStatus(item.getUri());
						
			// Update the duration text.
			if (item.getDuration() > 0) {
				// The item duration is multiplied by 1000 for the bar's maximum; a duration of
				// 1800 gives a maximum of 1800000. A duration of 0 or less leaves the previous
				// maximum.
				final String total = TextFormatter.formatDuration(item.getDuration());
				setTotalTimeText(total);
				if (getSeekBar() != null) {
					seekBar.setMax(item.getDuration() * 1000);
				}
			}
			// The saved position is restored once the maximum is set, so it isn't clamped; both
			// are keyed by the item URI.
			restoreSeekPosition(item.getUri());
			
			// Make sure "Goto Current Track" menu item is enabled.
			updateGotoMenu();
			
			// And the download menu items
			updateMenuItems();
			
			boolean isPlaying = false;
			
			// Check here to see if this track is playing and enable the 
			// seek bar buttons as appropriate
			if (audioService != null) {
				// Maps the service's current state to the buttons, ticker and status text, in the
				// same way AudioServiceReceiver does for a state broadcast.
				isPlaying = audioService.isPlaying();
				
				updatePlayPauseButtons(isPlaying);

                PlayerState state = audioService.getState();
                if (state == PlayerState.Playing) {
                    // Player has started playback so update the seek bar.
                    updateSeekBar();
                    stopTicker();

                    setCacheState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));

                } else if (state == PlayerState.Paused) {
                    // If paused then start the ticker.

                    startTicker();

                    setCacheState(CacheState.PAUSED);

                } else if (state == PlayerState.Stopped) {
                    // Playback stopped so reset seek values to zero.
                    resetProgress();
                    stopTicker();

                    setCacheState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));

                } else if (state == PlayerState.Preparing) {
                    // Pause the ticker when preparing.

                    stopTicker();

                    if (playlist != null) {
                        AudioItem currentItem = playlist
                                .getItem(currentTrack);
                        // "Buffering" is shown only for a remote item with no downloaded copy.
                        if (currentItem != null && currentItem.isRemote() && (audioCache == null || !audioCache.isDownloaded(currentItem.getUri()))) {
                            final String preparingMessage = getString(R.string.buffering);
                            setStatusMessage(preparingMessage);
                        }
                    }
                }
			}
		}
	}
}

/**
 * startService keeps the service running after onStop unbinds. bindService is called only when not
 * already bound; a bound service just refreshes the seek bar.
 */
private void startAudioService(Intent intent) {
	// Start the service and make sure it doesn't shutdown when
	// we unbind from it.
	startService(intent);
	if (!audioServiceBound) {
		audioServiceBinding = true;
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	} else {
		updateSeekBar();
	}
}

	/**
	 * Adds an item to the context menu unless it is already there.
	 */
private static void addMenuItem(ContextMenu menu,
		int menuItemId, int title) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(MENUITEM_GROUP, menuItemId, 0, title);
		}
}

/**
 * Hands this playlist to the bound service first, then picks a path for the current item: play a
 * local or bundled file, play a downloaded copy, stream, or queue a download. A remote, non-live
 * item also needs the cache service; without it a toast is shown instead.
 */
private void playWithMode(PlayMode playerMode) {
	if (playlist != null && playlist.isValidIndex(currentTrack)) {
		// Hand the playlist to the audio service
		if (audioService != null) {
			// The service takes this playlist, is reset and set to autoplay, so the PLAY intent
			// below starts the chosen track.
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoPlay(true);
		}
		final AudioItem item = playlist.getItem(currentTrack);
		if (item != null) {
			if (item.isLocal() || item.isAsset()) {
				// Launch the player. Use explicit component so we don't inadvertently
				// start some other app
				final Intent intent = new Intent("com.selrelio.jibreen.maha.audio.action.PLAY", null, 
                    getApplicationContext(), AudioService.class);
					
				intent.putExtra("com.selrelio.jibreen.maha.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.selrelio.jibreen.maha.extra.PLAYER_TYPE", 2);	// Force this player (if multi player)
					
				// Playback starts from the seek bar's current progress, and that position is also
				// saved in the cache as the item's size value.
				final int seekPos = getSeekPosition();
				intent.putExtra("com.selrelio.jibreen.maha.extra.SEEK_TO", seekPos);
				
                // Remember the seek position
                if (audioCache != null) {
                        audioCache.setItemSize(item.getUri(), seekPos);
                }
                setCacheState(CacheState.PLAYING);
                	
				startAudioService(intent);			
			} else if (!item.isLive() && item.isRemote()) {
                if (audioCache != null) {
                        // A downloaded copy is played even in download mode, so an already cached
                        // episode is not downloaded again.
                        if (audioCache.isDownloaded(item.getUri())) {
                                // Launch the player. Use explicit component so we don't inadvertently
                                // start some other app
                                final Intent intent = new Intent("com.selrelio.jibreen.maha.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);

                                intent.putExtra("com.selrelio.jibreen.maha.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.selrelio.jibreen.maha.extra.PLAYER_TYPE", 2);    // Force this player (if multi player)

                                final int seekPos = getSeekPosition();
                                intent.putExtra("com.selrelio.jibreen.maha.extra.SEEK_TO", seekPos);

                                // Remember the seek position
                                audioCache.setItemSize(item.getUri(), seekPos);
                                // If the service is already on this URI and streaming, the status
                                // stays STREAMING instead of PLAYING.
                                if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().getUri())
                                                && audioService.isStreaming()) {
                                        // It was already streaming, not playing!
                                        setCacheState(CacheState.STREAMING);
                                } else {
                                        setCacheState(CacheState.PLAYING);
                                }

                                startAudioService(intent);
                        } else if (playerMode == PlayMode.STREAM) {
                                // Launch the player. Use explicit component so we don't inadvertently
                                // start some other app
                                final Intent intent = new Intent("com.selrelio.jibreen.maha.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);

                                intent.putExtra("com.selrelio.jibreen.maha.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.selrelio.jibreen.maha.extra.PLAYER_TYPE", 2);    // Force this player (if multi player)

                                final int seekPos = getSeekPosition();
                                intent.putExtra("com.selrelio.jibreen.maha.extra.SEEK_TO", seekPos);

                                // Remember the seek position
                                audioCache.setItemSize(item.getUri(), seekPos);
                                // Stream mode shows PLAYING only if the service is already playing
                                // a file for this URI; otherwise it shows STREAMING.
                                if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().getUri())
                                                && audioService.isPlayingFile()) {
                                        setCacheState(CacheState.PLAYING);

                                } else {
                                        setCacheState(CacheState.STREAMING);
                                }

                                startAudioService(intent);
                        } else {
                                // Download the file to the local cache
                                if (isDownloadable(item.getUri())) {
                                        final String fromUri = item.getUri();
                                        if (fromUri != null && fromUri.length() > 0) {
                                                if (ConnectivityUtils.isExternalStorageAvailable()) {
                                                        final int seekPosition = getSeekPosition();
                                                        audioCache.setItemSize(item.getUri(), seekPosition);
                                                        // The two boolean arguments match those the
                                                        // download-and-play context item uses. A false
                                                        // return from download() shows a "can't start
                                                        // download" toast.
                                                        if (!audioCache.download(fromUri, false, true)) {
                                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                        }
                                                } else {
                                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                                }
                                        }
                                }
                        }
                } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
			}
		}
	}
}

	/**
	 * Exactly one of play and pause is visible, and tapping the buttons container runs the
	 * listener that matches the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * True unless the cache reports QUEUED, DOWNLOADING, DOWNLOADED or PLAYING for the URI; for
     * example CANCELLED or ERROR gives true. Always false while the cache service is unbound.
     */
    private boolean isDownloadable(String uri) {
        boolean result = false;

        if (audioCache != null) {
            CacheState cacheState = audioCache.getStatus(uri);
            if (cacheState != CacheState.QUEUED
                        && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED
                            && cacheState != CacheState.PLAYING)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Compares only playlists, so this is true whichever track the service is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null 
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True only for QUEUED or DOWNLOADING; false while the cache is unbound.
     */
    private boolean isDownloadInProgress(String uri) {
        boolean result = false;

        if (audioCache != null) {
            CacheState cacheState = audioCache.getStatus(uri);
            if (cacheState == CacheState.QUEUED
			|| cacheState == CacheState.DOWNLOADING) {

                result = true;
            }
        }

        return result;
    }

    /**
     * Tests the service's playlist and track index, not its player state, so a paused or stopped
     * service at this track also returns true.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null 
            && playlist.isSameAs(audioService.getPlaylist())
                && audioService.getTrackIndex() == currentTrack);
    }

    /**
     * An empty or null name never matches, and neither does any name when no track is loaded.
     */
    final boolean isCurrentFile(final String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    /**
     * Records PAUSED in the cache, then sends PAUSE as a started-service command. Nothing happens
     * unless the service holds this playlist at the shown track.
     */
    final void pausePlayback() {
        if (audioService != null && playlist != null) {
            final boolean currentlyPlaying =  playlist.isSameAs(audioService.getPlaylist())
                && audioService.getTrackIndex() == currentTrack;

            if (currentlyPlaying) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentUri(), CacheState.PAUSED);
                }
                startService(new Intent("com.selrelio.jibreen.maha.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class));
            }
        }
    }

    final void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
            return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	final void updateCacheStatus(String itemId) {
		if (audioCache != null) {
			CacheState cacheState = audioCache.getStatus(itemId);
			// PLAYING and PAUSED are stored by this screen and may be stale: the player's state shows instead.
			if (cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED) {
				// For example, a cached PLAYING while the service is on another track becomes
				// STOPPED, which setCacheState shows as empty text.
				cacheState = !isCurrentTrackPlaying() ? CacheState.STOPPED
						: audioService.isActive() ? CacheState.PLAYING
						: audioService.isPaused() ? CacheState.PAUSED : CacheState.STOPPED;
			}

            setCacheState(cacheState);
		}
	}

	final String getCurrentUri() {
		// With no playlist or no track this returns an empty string, which every URI check in the
		// receivers rejects, so no broadcast matches.
		return playlist != null && playlist.isValidIndex(currentTrack) ? playlist.getUri(currentTrack) : "";
	}

	final void restoreSeekPosition(String itemId) {
		if (audioCache != null) {
			// The cache stores the position as the item's size value. Zero or less leaves the bar
			// where it is.
			int seekPos = audioCache.getItemSize(itemId);
			if (seekPos > 0) {
				// Update the seek bar.
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TextFormatter.formatTime(seekPos));
				}
			}
		}
	}

	/**
	 * Shows the "Goto Current Track" item when another track of this playlist is playing.
	 */
	final void updateGotoMenu() {
		if (gotoTrackItem != null) {
			// Visible only while the service holds this playlist and the playlist's current index
			// is a different track from the one shown.
			final boolean oldVisible = gotoTrackItem.isVisible();
			final boolean currentVisible = audioService != null && currentTrack != -1 && isPlaylistActive()
				&& (playlist == null ? false : playlist
						.getCurrentIndex() != currentTrack);
			// The menu is rebuilt only when the visibility actually changes.
			if (oldVisible != currentVisible) {
				gotoTrackItem.setVisible(currentVisible);
				// Rebuild the options menu.
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String duration) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(duration);
		}
	}

/**
 * Recomputes the visibility of the download, cancel and delete items and rebuilds the options menu
 * only if any of them changed. With no cache service or no playlist, all three are hidden.
 */
final void updateMenuItems() {
		boolean update = false;
		boolean enableDownload = false;
		
		if (audioCache != null && playlist != null) {
            String currUri = getCurrentUri();
			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				// Download options apply only to a remote item with no downloaded copy.
				if (item.isRemote() && !audioCache.isDownloaded(currUri)) {
					enableDownload = true;										
				}
			}
			
			if (downloadItem != null) {
				final boolean currentVisible = downloadItem.isVisible();
				boolean newState = enableDownload
					&& isDownloadable(currUri);

				if (currentVisible != newState) {
					downloadItem.setVisible(newState);
					update = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				final boolean currentVisible = cancelDownloadItem.isVisible();
				// Here cancel needs the status DOWNLOADING; onPrepareOptionsMenu also shows it for
				// QUEUED when the menu is rebuilt.
				boolean newState = enableDownload
					&& (audioCache != null
							&& audioCache.getStatus(currUri) == CacheState.DOWNLOADING);
				
				if (currentVisible != newState) {
					cancelDownloadItem.setVisible(newState);
					update = true;
				}
			}
			
			if (deleteItem != null) {
				final boolean currentVisible = deleteItem.isVisible();
				boolean newState = audioCache.isDownloaded(getCurrentUri());

				if (currentVisible != newState) {
					deleteItem.setVisible(newState);
					update = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update = true;
			}
		}
		
		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, which sets these items once
		// more, also taking downloadAllowed into account.
		if (update) {
			// Rebuild the options menu.
			invalidateOptionsMenu();
		}
	}

    /**
     * Shows the given cache state in the status text; stopped and ready show nothing.
     */
    private void setCacheState(CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.toDisplayString(this));
            } else {
                statusText.setText("");
            }
        }
    }

	final void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	final void resetProgress() {
		// Unlike getSeekBar, this looks up the view directly, then puts the bar and time text back
		// to zero.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

    /**
     * Update the state of the seek bar.
     */
final void updateSeekBar() {
	// Always looks up the seek bar again, replacing any cached reference. Nothing happens while
	// the audio service is unbound, which is why the connection callback calls this again.
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null && audioService != null) {
		// Check to make sure the playlist is the same as the one
		// used by the player and that the current track is correct
		final boolean updateSeekBar = (playlist == null ? false : playlist.isSameAs(audioService.getPlaylist()))
			&& audioService.getTrackIndex() == currentTrack;
		
		if (audioService.isPrepared() && updateSeekBar) {
			// Use the duration reported by the audio player.
			int duration = audioService.getDuration();
			// The service's duration overrides the maximum that loadTrack derived from the item
			// metadata.
			seekBar.setMax(duration);
	        int pos = audioService.getPosition();
	        if (pos > 0) {
	            seekBar.setProgress(pos);
	            setCurrentTimeText(TextFormatter.formatTime(pos));

	        } else {
	            seekBar.setProgress(0);
	            setCurrentTimeText("0:00");
	        }
	        

    		// Update duration of media.
	        duration = audioService.getDuration();
	        if (duration > 0) {
	            setTotalTimeText(
	                TextFormatter.formatTime(duration));
	        } else {
	                setTotalTimeText("0:00");        	
	        }
	        
	        // progressRunnable keeps the bar moving every second while playback continues.
	        if (audioService.isPlaying()) {
	        	seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
	        }
		} else {
            AudioItem item = null;
			if (playlist != null) {
                item = playlist.getItem(currentTrack);
			}
			if (audioCache != null
					&& item != null) {
                int seekPos = audioCache.getItemSize(item
						.getUri());
				if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TextFormatter
							.formatTime(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// Setup the handler for seek bar updates.
		seekBar.setOnSeekBarChangeListener(new SeekListener());
		
		// The pause button shows only when the service is playing this track.
		final boolean isPlaying = audioService.isPlaying() && updateSeekBar;
		
		updatePlayPauseButtons(isPlaying);
	}
}

final void startTicker() {
	if (progressTicker != null) {
		final ProgressTicker ticker = progressTicker;
		// The running flag keeps repeated calls from posting the ticker twice.
		if (!ticker.running) {
			ticker.handler.postDelayed(ticker.runnable, ticker.interval);
			ticker.running = true;
		}
	}
}

final void stopTicker() {
	// The ticker is stopped only once the time text view has been found, and stopping shows the
	// text again after TickerCallback hid it.
	if (progressTicker != null && currentTimeText != null) {
		// Stop the ticker.
		final ProgressTicker ticker = progressTicker;
		ticker.handler.removeCallbacks(ticker.runnable);
		ticker.running = false;
		currentTimeText.setVisibility(View.VISIBLE);
	}
}

/* (non-Javadoc)
 * @see android.app.Activity#onBackPressed()
 */
@Override
public void onBackPressed() {
	// ActivityHelper runs its back handling first; finish() then closes this screen.
	ActivityHelper.onBackPressed(this);
	
	finish();
}

/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
    // Handles the context menu built by onCreateContextMenu. When the cache service is unbound,
    // download and delete go to it as started-service intents carrying the current URI.
    boolean result = false; 
    
            final int id = item.getItemId();
    
			switch (id) {
				case MENUITEM_DOWNLOAD_AND_PLAY:
					if (audioCache != null) {
						// Download and play passes true as the third argument; the plain download
						// item below passes false.
						audioCache.download(getCurrentUri(), false, true);
					} else {
						// Use the background service
						final Intent intent = new Intent("com.selrelio.jibreen.maha.AudioCache.action.DOWNLOAD", null, 
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", true);
						
						startService(intent);
					}
					
					result = true;
					break;
				case MENUITEM_DOWNLOAD:
					if (audioCache != null) {
						audioCache.download(getCurrentUri(), false, false);
					} else {
						// Use the background service
						final Intent intent = new Intent("com.selrelio.jibreen.maha.AudioCache.action.DOWNLOAD", null, 
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", false);
						
						startService(intent);
					}
					
					result = true;
					break;
				case MENUITEM_STREAM:
                    playWithMode(PlayMode.STREAM);
                    result = true;
					break;
				case MENUITEM_CANCEL_DOWNLOAD:
					if (audioCache != null) {
						audioCache.cancelDownload(getCurrentUri());
					}
					result = true;
					break;
				case MENUITEM_PAUSE:
                    if (isCurrentTrackPlaying()) {
                        pausePlayback();
                    }
                    result = true;
					break;
				case MENUITEM_STOP:
                    // Stop is sent whenever the service holds this playlist, even if it is on
                    // another track.
                    if (isPlaylistActive()) {
                        // Send a non-immediate stop intent to allow the audio
                        // player to stop gracefully.
                        startService(new Intent("com.selrelio.jibreen.maha.audio.action.STOP", null,
                                getApplicationContext(), AudioService.class));
                    }
                    result = true;
					break;
				case MENUITEM_REWIND:
                    if (isPlaylistActive()) {
                        // Rewind resets the service position and the saved position of the
                        // playlist's current item, which need not be the shown track. The seek bar
                        // is reset only if the service is on the shown track.
                        audioService.seekTo(0);
                        if (audioCache != null && playlist != null) {
                            final AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCache.setItemSize(currentItem.getUri(), 0);
                            }
                        }
                        // Update the seek bar.
                        if (getSeekBar() != null
                                && isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    result = true;
					break;
				case MENUITEM_PLAY_DOWNLOADED:
					// Plays in the preferred mode, so a downloaded copy is used when the cache
					// reports one.
					playWithMode(playMode);
					result = true;
					break;
				case MENUITEM_DELETE:
					if (audioCache != null) {
						audioCache.deleteItem(getCurrentUri());
					} else {
						// Use the background service
						final Intent intent = new Intent("com.selrelio.jibreen.maha.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI", getCurrentUri());
						
						startService(intent);
					}
					
					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
			}
			
        return result;
	}

/* (non-Javadoc)
 * @see android.app.Activity#onCreate(android.os.Bundle)
 */
@Override
public void onCreate(Bundle savedInstanceState) {	
  super.onCreate(savedInstanceState);
  
  // The layout must be set before any findViewById call below.
  setContentView(R.layout.podcast_episode_podcast14415);
  
  TextView view = (TextView) this.findViewById(R.id.status_text);
  if (view != null) {
      try {
          String color = "#bebebe";
          // A short "#rgb" or "#argb" form is expanded by doubling each digit, so "#abc" becomes
          // "#aabbcc". A seven-character value such as this one passes through unchanged.
          if (color.charAt(0) == '#') {
              switch (color.length()) {
                  case 4:
                  case 5:
                      // Expand the short "#rgb" / "#argb" form by doubling each digit.
                      String expanded = "#";
                      for (int i = 1; i < color.length(); i++) {
                          char digit = color.charAt(i);
                          expanded = expanded + digit + digit;
                      }
                      color = expanded;
                      break;
                  default:
                      break;
              }
          }
          view.setTextColor(Color.parseColor(color));
      } catch (IllegalArgumentException ex) {
          // Ignore - don't update status text colour if the right format wasn't used
      }
  }
  	
  if (playButton == null) {
	  playButton = (ImageButton) findViewById(R.id.play);
  }
  if (playButton != null) {
	  playButton.setOnClickListener(playListener);
	  // Long-pressing the play button, the pause button or the buttons container opens the context
	  // menu built by onCreateContextMenu.
	  registerForContextMenu(playButton);
  }
  if (pauseButton == null) {
	  pauseButton = (ImageButton) findViewById(R.id.pause);
  }
  if (pauseButton != null) {
	  pauseButton.setOnClickListener(pauseListener);
	  registerForContextMenu(pauseButton);
  }
  if (buttonsView == null) {
	  buttonsView = findViewById(R.id.buttons);
  }
  if (buttonsView != null) {
	  registerForContextMenu(buttonsView);
  }

  // Look up the podcast id
  if (podcastId == -1) {
	  // Resolves the podcast id once. A negative result makes the action bar fall back to the app
	  // name.
	  podcastId = ActionBarHelper.getThemeId(this, "com.selrelio.jibreen.maha.Podcast14415");
  }

  // Set up the action bar
	final ActionBar actionBar = getSupportActionBar();
	if (actionBar != null) {
		ActionBarHelper.setup(actionBar, true, trackerHelper.getScreenTitle(this, "list"));
		if (podcastId >= 0) {
			ActionBarHelper.setTitle(actionBar, ActionBarHelper.getThemeTitle(this, podcastId));
		} else {
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}
	}
		
	backgroundImage = (ImageView) findViewById(R.id.background_image);
	if (backgroundImage != null) {
		ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast14415_background_image);
	}
	View v = findViewById(R.id.background_frosting);
	if (v != null) {
		// ARGB value with alpha 0x7F out of 0xFF, which lays a roughly half-transparent dark grey
		// over the background image.
		v.setBackgroundColor(0x7F333333);
	}
	
	if (savedInstanceState != null) {
		// The track saved by onSaveInstanceState is restored here, so onStart reloads it through
		// the `currentTrack != -1` path.
		currentTrack = savedInstanceState.getInt("Track");
		
		if (playlist != null && currentTrack != -1) {
			loadTrack(currentTrack);
		}
	}
	
	if (playlist != null && currentTrack == -1) {
		Intent intent = getIntent();
		if (intent != null) {	
			int track = intent.getIntExtra("TRACK_INDEX", -1);
		
			playlist = Podcast14415_PlaylistManager.getCurrentPlaylist();
			loadTrack(track);
		}
	}	
		
	ActivityHelper.onCreate(this);

	// The hardware volume keys change the music stream while this screen is in front.
	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
}

@Override
public void onCreateContextMenu(ContextMenu menu,
		View v, ContextMenu.ContextMenuInfo menuInfo) {
	// Items are added only when both the cache service and the playlist are present. addMenuItem
	// skips ids already in the menu, so repeated calls don't duplicate entries.
	super.onCreateContextMenu(menu, v, menuInfo);
	
	if (menu != null) {
		// Update context menu
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCache != null && playlist != null) {
			final AudioItem item = playlist.getItem(currentTrack);
			// A remote item with no downloaded copy gets download, cancel and stream choices;
			// other items get a play choice.
			if (item != null && item.isRemote() && !audioCache.isDownloaded(getCurrentUri())) {
                if (downloadAllowed && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, MENUITEM_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENUITEM_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
				
                if (isDownloadInProgress(getCurrentUri())) {
                    addMenuItem(menu, MENUITEM_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
				
                boolean showStream;

                String currUri = getCurrentUri();

                if (audioCache != null) {
                        CacheState cacheState = audioCache.getStatus(currUri);
                        // Stream is offered only when the item is not already streaming,
                        // downloading, downloaded, playing or paused.
                        showStream = cacheState != CacheState.STREAMING
                    && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED
                                        && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;
                } else {
                        showStream = false;
                }

                if (showStream) {
                        addMenuItem(menu, MENUITEM_STREAM,
                                        R.string.audio_context_menu_stream);
                }

				
                if (isCurrentTrackPlaying()
                        && audioService.isPlaying()) {
                    addMenuItem(menu, MENUITEM_PAUSE,
                            R.string.audio_context_menu_pause);
                }
			
				if (isCurrentTrackPlaying()
							&& (audioService.isPlaying()
									|| audioService.isPaused())) {
					addMenuItem(menu, MENUITEM_STOP,
							R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
                if (!isCurrentTrackPlaying()
                            || !audioService.isPlaying()) {
					addMenuItem(menu, MENUITEM_PLAY_DOWNLOADED,
							R.string.audio_context_menu_play);
				}
				
                if (isCurrentTrackPlaying()
                        && audioService.isPlaying()) {
                    addMenuItem(menu, MENUITEM_PAUSE,
                            R.string.audio_context_menu_pause);
                }
			
				if (isCurrentTrackPlaying()
							&& (audioService.isPlaying()
									|| audioService.isPaused())) {
					addMenuItem(menu, MENUITEM_STOP,
							R.string.audio_context_menu_stop);
				}
			} else {
				// This branch runs only with no audio service, where isCurrentTrackPlaying() is
				// false, so Play is always added and audioService is never dereferenced.
				if (!isCurrentTrackPlaying()
						|| !audioService.isPlaying()) {
						addMenuItem(menu, MENUITEM_PLAY_DOWNLOADED,
							R.string.audio_context_menu_play);
				}
			}
			
			// Rewind is offered only when the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
			}
			
			if (audioCache.isDownloaded(getCurrentUri())) {
				addMenuItem(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
}

@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	
	switch(id) {
		case DIALOG_PROGRESS:
			// The progress dialog comes from DialogFactory; other ids go to the base class.
			dialog = DialogFactory.create(this);
			break;
		default:
			// Refer to main dialog handler
			dialog = super.onCreateDialog(id);
			break;
	}

	return dialog;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	final MenuInflater inflater = getSupportMenuInflater();
	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // Keeps the menu items so updateMenuItems and updateGotoMenu can change their visibility
    // later.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
	cancelDownloadItem = menu.findItem(R.id.cancel_download);
	deleteItem = menu.findItem(R.id.delete);
    
    // While shareEnabled is false, the share item is removed from the menu.
    if (shareEnabled) {
        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.share);

        // Fetch and store ShareActionProvider
        if (item != null) {
            ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
            if (shareActionProvider != null) {
                shareActionProvider.setShareHistoryFileName("share_history.xml");

                String itemName = "";

                String podcastName = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        final String title = audioItem.getTitle();
                        final String attributeTo = audioItem.getAttributeTo();
                        final String albumName = audioItem.getAlbum();
                        final String dateAdded = audioItem.getPubDate();

                        boolean hasAttributeTo = (attributeTo != null && attributeTo.length() > 0);
                        boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                        boolean hasDateAdded = (dateAdded != null && dateAdded.length() > 0);


                        // The share text takes the form "title (artist, album, date) uri", where
                        // each bracketed part appears only when present and the date only when it
                        // parses; with no playlist, the podcast title is used instead.
                        itemName = title;

                        if (hasAttributeTo || hasAlbumName || hasDateAdded) {
                            itemName += " (";

                            if (hasAttributeTo) {
                                itemName += attributeTo;

                                if (hasAlbumName) {
                                    itemName += ", " + albumName;
                                }
                                if (hasDateAdded) {
                                    Date publicationDate = DateParser.parse(dateAdded);
                                    if (publicationDate != null) {
                                        itemName += ", "
                                                + DateUtils.formatDateTime(this,
                                                publicationDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbumName) {
                                // Album name and optionally the date added
                                itemName += albumName;

                                if (hasDateAdded) {
                                    Date publicationDate = DateParser.parse(dateAdded);
                                    if (publicationDate != null) {
                                        itemName += ", "
                                                + DateUtils.formatDateTime(this, publicationDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDateAdded) {
                                // Only the date added
                                Date publicationDate = DateParser.parse(dateAdded);
                                if (publicationDate != null) {
                                    itemName += DateUtils.formatDateTime(this,
                                            publicationDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            itemName += ")";
                        }

                            itemName += " "
                                    + audioItem.getUri();
                        }
                    } else {
                        itemName = podcastName;
                    }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, itemName));
                shareActionProvider.setShareIntent(shareIntent);
            }
        }
    } else {
        // Remove from menu
        menu.removeItem(R.id.share);
    }
	
	// ActionBarHelper adjusts the inflated menu before the base class finishes it.
	ActionBarHelper.setupMenu(inflater, menu, true);
	return super.onCreateOptionsMenu(menu);
}

/* (non-Javadoc)
 * @see android.app.Activity#onDestroy()
 */
@Override
protected void onDestroy() {
  // ActivityHelper runs before the base class tears down.
  ActivityHelper.onDestroy(this);
	
  super.onDestroy();
  
  if (backgroundImage != null) {
	  // Drops the image view's references to its drawables and clears the field, so the background
	  // image is no longer held once the screen is destroyed.
	  backgroundImage.setImageDrawable(null);
	  backgroundImage.setBackgroundDrawable(null);
	  backgroundImage = null;
  }
}

@Override
protected void onNewIntent(Intent intent) {
	if (intent != null) {
		// Use the setIntent method so that getIntent returns the new intent
		setIntent(intent);
		
		// The manager's current playlist replaces this screen's one only when it is non-null. A
		// missing track index leaves the shown track unchanged.
		final Playlist oldPlaylist = Podcast14415_PlaylistManager.getCurrentPlaylist();
        if (oldPlaylist != null) {
			playlist = oldPlaylist;
		}

		final int track = intent.getIntExtra("TRACK_INDEX", -1);
		if (track != -1) {
			loadTrack(track);
		}
	}
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = false;
	
	switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.stop:
                if (isPlaylistActive()) {
                    // Send a non-immediate stop intent to allow the audio player
                    // to stop gracefully.
                    startService(new Intent("com.selrelio.jibreen.maha.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }

                result = true;
                break;
			case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index, or shows a toast when the playlist has
				// none or there is no playlist.
				final int trackIndex = playlist
						.getCurrentIndex();
				if (trackIndex != -1) {
					// Update our location using this index
					loadTrack(trackIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
			
			result = true;
			break;
			case R.id.download:
				// The same download as the context menu's plain download, without autoplay.
				if (audioCache != null) {
					audioCache.download(getCurrentUri(),
								false, false);
				} else {
					// Use the background service when this manager isn't bound
					final Intent startIntent = new Intent(
								"com.selrelio.jibreen.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
					startIntent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI",
								getCurrentUri());
					startIntent.putExtra("com.selrelio.jibreen.maha.extra.AUTOPLAY", false);
						
					startService(startIntent);
				}
				result = true;
				break;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				result = true;
				break;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUri());
				} else {
					final Intent startIntent = new Intent(
							"com.selrelio.jibreen.maha.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI",
							getCurrentUri());
		
					startService(startIntent);
				}
				
				result = true;
				break;
			case R.id.rewind:
                if (isPlaylistActive()) {
                    // Same rewind as the context item: the service position, the saved position of
                    // the playlist's current item, and the seek bar when the service is on the
                    // shown track.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setItemSize(currentItem.getUri(), 0);
                        }
                    }
                    // Update the seek bar.
                    if (getSeekBar() != null
                            && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                result = true;
                break;
            default:
			// Unhandled ids go to ActionBarHelper first, then to the base class.
			result = ActionBarHelper.handleOptionsItem(this, item);
			if (!result) {
				result = super.onOptionsItemSelected(item);
			}
			break;
		}
	
	return result;
}

/* (non-Javadoc)
 * @see android.app.Activity#onPause()
 */
@Override
protected void onPause() {
  ActivityHelper.onPause(this);	
	
  super.onPause();	
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	// Runs on every menu rebuild. The goto item is visible only when the service holds this
	// playlist and the playlist's current index is a track other than the one shown.
	if (gotoTrackItem != null) {
		if (playlist != null && audioService != null) {
            final boolean playingInCurrentList = playlist.isSameAs(audioService.getPlaylist());
            final int trackIndex = playlist.getCurrentIndex();
            boolean enabled = playingInCurrentList && trackIndex != -1
						&& trackIndex != currentTrack;
			gotoTrackItem.setVisible(enabled);						
		} else {
			gotoTrackItem.setVisible(false);
		}
	}
	
	// Show or hide the download menu items
	if (downloadAllowed && audioCache != null && playlist != null) {
        String currUri = getCurrentUri();
		final AudioItem item = playlist
				.getItem(currentTrack);
		boolean enableDownload = false;
		if (item != null) {
			if (item.isRemote() && !audioCache.isDownloaded(currUri)) {
				enableDownload = true;
			}
		}
		
		if (downloadItem != null) {
			downloadItem.setVisible(enableDownload
                    && isDownloadable(currUri));
		}
		if (cancelDownloadItem != null) {
			cancelDownloadItem.setVisible(enableDownload
						&& isDownloadInProgress(currUri));
		}
		if (deleteItem != null) {
			deleteItem.setVisible(audioCache.isDownloaded(getCurrentUri()));
		}
	} else {
		if (downloadItem != null) {
			downloadItem.setVisible(false);
		}
		if (cancelDownloadItem != null) {
			cancelDownloadItem.setVisible(false);
		}	
		if (deleteItem != null) {
			deleteItem.setVisible(false);
		}
	}
	return super.onPrepareOptionsMenu(menu);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
  super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onResume() {
    super.onResume();
	
	ActivityHelper.onResume(this);
}

@Override
public Object onRetainNonConfigurationInstance() {
  return super.onRetainNonConfigurationInstance();
}

/* (non-Javadoc)
 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
 */
@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
  super.onSaveInstanceState(savedInstanceState);
  
  // Save track
  savedInstanceState.putInt("Track", currentTrack);
}


@Override
protected void onStart() {
  super.onStart();

  ActivityHelper.onStart(this);

  // The playlist comes from the manager on the first start and is kept afterwards; onNewIntent may
  // replace it.
  if (playlist == null) {
	  playlist = Podcast14415_PlaylistManager.getCurrentPlaylist();
  }
  		
	if (playlist != null) {
		// A restored or already shown track takes precedence over the intent's TRACK_INDEX.
		if (currentTrack != -1) {
			loadTrack(currentTrack);
		} else {
			final Intent intent = getIntent();
			if (intent != null) {
				final int track = intent.getIntExtra("TRACK_INDEX", -1);
				if (track != -1) {
					loadTrack(track);
				}
			} 
		}
	}
	
	// Reloaded at each start, so a preference change applies when the screen comes back.
	playMode = PodcastPreferences.getDefaultPlayMode(this);
  
  	// Both binds are asynchronous; the connection callbacks refresh the seek bar and cache status
  	// when they complete.
  	if (!audioServiceBound && !audioServiceBinding) {
		audioServiceBinding = true;
		
		final Intent intent = new Intent("com.selrelio.jibreen.maha.audio.action.START", null, 
			getApplicationContext(), AudioService.class);
		
		// Player type 2 is the same tag the play intents carry and that the state receiver checks.
		intent.putExtra("com.selrelio.jibreen.maha.extra.PLAYER_TYPE", 2);
		
		// Bind to the AudioService so we can respond to state changes.
		bindService(intent, 
              		this.audioConnection, 
              		Context.BIND_AUTO_CREATE);
	}

    if (!cacheServiceBound && !cacheServiceBinding) {
        cacheServiceBinding = true;

        final Intent serviceIntent = new Intent(
                "com.selrelio.jibreen.maha.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);

        bindService(serviceIntent, this.cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

	
	// Register to receive notifications from the audio player
	if (audioReceiver == null) {		
		// Registered once per start; onStop unregisters and nulls the field, so the null check
		// allows registration again on the next start.
		final IntentFilter audioFilter = new IntentFilter("com.selrelio.jibreen.maha.broadcast.STATE_CHANGED");
		audioFilter.addAction("com.selrelio.jibreen.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioFilter.addAction("com.selrelio.jibreen.maha.broadcast.POSITION_CHANGED");
		audioFilter.addAction("com.selrelio.jibreen.maha.broadcast.TRACK_CHANGED");
		audioFilter.addAction("com.selrelio.jibreen.maha.broadcast.ERROR");
		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		audioReceiver = new AudioServiceReceiver();
		
		if (audioReceiver != null) {
			registerReceiver(this.audioReceiver, audioFilter);
		}
	}
	
	if (downloaderReceiver == null) {
		final IntentFilter downloaderFilter = new IntentFilter("com.selrelio.jibreen.maha.FileDownloader.broadcast.DOWNLOADED");
		downloaderFilter.addAction("com.selrelio.jibreen.maha.FileDownloader.broadcast.PROGRESS");
		downloaderFilter.addAction("com.selrelio.jibreen.maha.FileDownloader.broadcast.CANCELLED");
		downloaderFilter.addAction("com.selrelio.jibreen.maha.FileDownloader.broadcast.ERROR");
		downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
		downloaderReceiver = new FileDownloaderReceiver();
		if (downloaderReceiver != null) {
			registerReceiver(this.downloaderReceiver, downloaderFilter);
		}
	}
	
	// The cache receiver listens for every cache action that AudioCacheServiceReceiver handles.
	if (cacheReceiver == null) {
		final IntentFilter cacheServiceFilter = new IntentFilter(
            "com.selrelio.jibreen.maha.AudioCache.broadcast.DOWNLOADED");
        cacheServiceFilter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.STATUS_CHANGE");
        cacheServiceFilter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheServiceFilter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.DELETED");
        cacheServiceFilter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.CANCELLED");
        cacheServiceFilter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.ERROR");
        cacheServiceFilter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.LOADED");
        cacheServiceFilter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.DOWNLOADING");
        cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

        cacheReceiver = new AudioCacheServiceReceiver();

		if (cacheReceiver != null) {
			registerReceiver(this.cacheReceiver, cacheServiceFilter);
		}
	}

	// Update the seek bar.
	updateSeekBar();	
}

@Override
protected void onStop() {
  super.onStop();
  
  // Save the file cache
  if (audioCache != null) {
	// The file name matches the one the LOADED branch of the cache receiver checks. Without a
	// bound cache service, the save is sent as a one-off service command.
	audioCache.saveCache("Podcast14415_cache.dat");
  } else {
	// Save the cache through the background service
	final Intent intent = new Intent("com.selrelio.jibreen.maha.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), 
		AudioCacheService.class);
	intent.putExtra("com.selrelio.jibreen.maha.extra.FILENAME", "Podcast14415_cache.dat");
	// Start this service to perform a one-off task
	startService(intent);
  }
  
  // Unbind the services and unregister the receivers.
  if (audioServiceBound) {
          // The service references are nulled right after unbinding, so any broadcast or callback
          // arriving after onStop sees no bound service.
          unbindService(this.audioConnection);
          audioServiceBound = false;
          audioServiceBinding = false;
          
          audioService = null;
  }
  
    if (cacheServiceBound) {
            unbindService(this.cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            
            audioCache = null;
    }

	
	// Each receiver is unregistered at most once; the null checks stop a second unregister from
	// failing.
	if (audioReceiver != null) {
		unregisterReceiver(this.audioReceiver);
		audioReceiver = null;
	}
	if (downloaderReceiver != null) {
		unregisterReceiver(this.downloaderReceiver);
		downloaderReceiver = null;
	}
	if (cacheReceiver != null) {		
		unregisterReceiver(this.cacheReceiver);
		cacheReceiver = null;
	}
	
	// Drop view references.
	statusText = null;
	// Cleared so getSeekBar and the other lazy lookups find the views again after the next start.
	seekBar = null;
	
	// ActivityHelper's stop handling runs last, after the services and receivers are released.
	ActivityHelper.onStop(this);
}
}
