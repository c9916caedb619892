package com.selrelio.jibreen.maha;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Soundboard variant of AudioService, with every playback hook left empty. Its action strings are
 * the ones matched in onStartCommand.
 */
public class SoundboardService extends AudioService {
	public static final String ACTION_PLAY = "com.selrelio.jibreen.maha.soundboard.action.PLAY";
	public static final String ACTION_PAUSE = "com.selrelio.jibreen.maha.soundboard.action.PAUSE";
	public static final String ACTION_STOP = "com.selrelio.jibreen.maha.soundboard.action.STOP";
	public static final String ACTION_SKIP = "com.selrelio.jibreen.maha.soundboard.action.SKIP";
	public static final String ACTION_REWIND = "com.selrelio.jibreen.maha.soundboard.action.REWIND";
	public static final String ACTION_URL = "com.selrelio.jibreen.maha.soundboard.action.URL";
	public static final String ACTION_PAUSE_IF_PLAYING = "com.selrelio.jibreen.maha.soundboard.action.PAUSE_IF_PLAYING";
	public static final String ACTION_PLAY_IF_PAUSED = "com.selrelio.jibreen.maha.soundboard.action.PLAY_IF_PAUSED";

    @Override
    final int getPlayModeId() {
		return 1;
	}

	@Override
	final int getPauseModeId() {
		return 2;
	}
	
	@Override
	public final String getPlayAction() {
		return ACTION_PLAY;
	}
	
	@Override
	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	@Override
	public final String getStopAction() {
		return ACTION_STOP;
	}

	@Override
	public final String getSkipAction() {
		return ACTION_SKIP;
	}
	
	@Override
	public final String getRewindAction() {
		return ACTION_REWIND;
	}
	
	@Override
	protected final void onPlaybackReset() {
	}

	@Override
	protected final void onSourceChanged(String source) {
	}

	@Override
	protected final void onSourceSeek(String source, long position) {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	
	@Override 
	public void onPrepared (MediaPlayer mediaPlayer) {
		// The media player is done preparing.
		setPlayerState(PlayerState.Playing);
		// The notification shows the track title with the localized "playing" suffix before
		// playback starts.
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}    

    /** 
     * Called by the system every time a client starts the service by calling startService.
     * @param intent The Intent supplied to startService
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action is ignored and falls through to the return.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_PLAY.equals(action)) {
	        	play(intent);
	        }
			else if (ACTION_PAUSE.equals(action)) {
				pause(true);
	        }
			else if (ACTION_SKIP.equals(action)) {
				skip();
			}
			else if (ACTION_STOP.equals(action)) {
				stop();
			}
			else if (ACTION_REWIND.equals(action)) {
				rewind();
			}
			else if (ACTION_URL.equals(action)) {
				playUrl(intent);
			}
			else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			}
			else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);
			}
	    }
		
    	// START_NOT_STICKY
    	// If this service's process is killed while it is started (after returning from onStartCommand(Intent, int, int),
    	// then leave it in the started state but don't retain this delivered intent.
    	// Later the system will try to re-create the service. Because it is in the started state,
    	// it will guarantee to call onStartCommand(Intent, int, int) after creating the new service instance;
    	// if there are not any pending start commands to be delivered to the service,
    	// it will be called with a null intent object, so you must take care to check for this.    
    	return START_NOT_STICKY;
	}
	
	@Override
	final void play(Intent playIntent) {
		// Playing while already playing restarts the clip from 0, but only if the player supports
		// seeking. Otherwise it goes straight to super.play.
		if ( (playerState == PlayerState.Playing)
		   && (player != null) && player.supports(PlayerCommand.SEEK_TO) ) {
			player.seekTo(0);
		}
		super.play(playIntent);
	}
	
	@Override
	final void onFocusGained() {
		// No new request is made when focus is already held. The state changes only when the
		// request succeeds.
		if ( (focusState != FocusState.Focused) && (audioFocusHelper != null) ) {
			if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
				focusState = FocusState.Focused;
			}
		}
	}
}
