/*
 * Runs playback as a started and bound service. Start intents and bound screens call play, pause,
 * skip, previous, rewind and stop, which go through playTrack and load to build a fresh
 * AudioPlayer per track and prepare it asynchronously. Sound starts in onPrepared, and
 * onCompletion advances the playlist. Every state change is mirrored into the playlist and
 * broadcast, and a main-looper Handler broadcasts the position each second while playing. Focus
 * must be held before anything loads or resumes, and a binding to AudioCacheService lets
 * downloaded copies replace remote streams.
 */
package com.selrelio.jibreen.maha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;

/**
 * Plays the tracks of a {@link Playlist} (or a single URL) through an {@link AudioPlayer}. It is
 * driven by start intents (getPlayAction() etc.) and by bound screens, holds audio focus while
 * playing, shows a notification, and reports its state, position, track and errors by broadcast.
 * Subclasses (SoundboardService) override the action names, notification ids and playback hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	/**
	 * Prefix of every action and extra name that the service sends or reads.
	 */
	private static final String PREFIX = "com.selrelio.jibreen.maha.";
	private static final String CHANNEL_ID = "playback";

	/**
	 * Starts as Stopped; in this class only setPlayerState writes it, which keeps the playlist and
	 * the broadcasts in step.
	 */
	PlayerState playerState = PlayerState.Stopped;
	/**
	 * Null when stopped, because releasePlayer sets it back to null after release; every use
	 * checks for null.
	 */
	AudioPlayer player;
	/**
	 * Holds the last known focus; abandonFocus resets it to NoFocusNoDuck.
	 */
	FocusState focusState = FocusState.NoFocusNoDuck;
	AudioFocusHelper audioFocusHelper;

	private Playlist playlist;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private boolean autoPlay = true;
	/** The item last loaded into the player, its source, and whether that source is a URL. */
	private AudioItem currentItem;
	private String source;
	private boolean streaming;
	/**
	 * Milliseconds to seek to once the player is prepared, since seeking earlier is refused;
	 * onPrepared clears it.
	 */
	private int pendingSeek;
	/**
	 * True only after a transient focus loss paused a playing track, so a later AUDIOFOCUS_GAIN
	 * resumes it.
	 */
	private boolean resumeOnGain;
	/**
	 * Limits createNotificationChannel to one call per service instance.
	 */
	private boolean channelCreated;
	/**
	 * The bound AudioCacheService, null until connected; load uses a cached file only when this is
	 * set.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBound;
	/**
	 * Uses the main looper, so positionUpdater runs on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends itself once the state is not Playing, so pause and stop only need to
			// remove a pending post; while playing it reposts itself every 1000 ms.
			if (playerState == PlayerState.Playing && player != null && player.isPrepared()) {
				final Intent intent = broadcastIntent("broadcast.POSITION_CHANGED");
				intent.putExtra(PREFIX + "extra.FILE", currentItem != null ? currentItem.getUri() : null);
				intent.putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition());
				sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// A null binder is ignored, and audioCache stays null.
			if (binder != null) {
				audioCache = ((ServiceBinder) binder).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	/** Notification id while playing. */
	int getPlayModeId() {
		// Separate ids let postNotification switch between the playing and paused notifications by
		// cancelling the other one.
		return 1;
	}

	/** Notification id while paused. */
	int getPauseModeId() {
		return 2;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getSkipAction() {
		return PREFIX + "audio.action.SKIP";
	}

	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	public String getPrevAction() {
		return PREFIX + "audio.action.PREV";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	// Playback hooks for subclasses.
	protected void onPlaybackReset() {
	}

	protected void onSourceChanged(String source) {
	}

	protected void onSourceSeek(String source, long position) {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackCompleted() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		// BIND_AUTO_CREATE starts the cache service if needed; cacheBound records whether
		// onDestroy must unbind.
		cacheBound = bindService(new Intent("com.selrelio.jibreen.maha.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onDestroy() {
		// stop releases the player and focus before the cache binding is dropped.
		stop();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		audioCache = null;
		super.onDestroy();
	}

	/** Dispatches the actions; START only keeps the service started. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getSkipAction().equals(action) || getNextAction().equals(action)) {
				// SKIP and NEXT lead to the same call.
				skip();
			} else if (getPrevAction().equals(action)) {
				previous();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		// START_NOT_STICKY means the system does not recreate the service with a null intent after
		// killing the process.
		return START_NOT_STICKY;
	}

	/**
	 * Plays extra TRACK_INDEX (when missing or -1: the playlist's current index, else 0) from extra
	 * SEEK_TO ms. Resumes instead when paused on that same item.
	 */
	void play(Intent intent) {
		final int current = getTrackIndex();
		final int requested = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		// Example: with no TRACK_INDEX extra (-1) and the playlist at index 3, the index is 3;
		// with no playlist, getTrackIndex is -1 and the index falls to 0.
		final int index = requested >= 0 ? requested : current >= 0 ? current : 0;
		final int seek = intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0);
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// Resumes only when paused on the same item that was requested, so its position is kept;
		// any other case reloads from seek.
		if (playerState == PlayerState.Paused && player != null && item != null
				&& item.isSameItem(currentItem)) {
			resume();
		} else {
			playTrack(index, seek);
		}
	}

	/** Plays intent.getDataString() outside the playlist. */
	public void playUrl(Intent intent) {
		final String url = intent.getDataString();
		if (url == null || url.length() == 0) {
			broadcastError("No URL to play");
		} else if (gainFocus()) {
			// The URL becomes a one-off REMOTE item titled with the URL itself; the playlist and
			// its index are left unchanged.
			load(new AudioItem(url, url, "", SourceType.REMOTE), 0);
		}
	}

	public void pauseIfPlaying() {
		if (playerState == PlayerState.Playing) {
			pause(true);
		}
	}

	public void playIfPaused(Intent intent) {
		if (playerState == PlayerState.Paused && player != null) {
			resume();
		}
	}

	/** Requests focus unless already held. */
	void onFocusGained() {
		// Nothing is requested while focus is already held, so repeated plays don't stack
		// requests.
		if (focusState != FocusState.Focused && audioFocusHelper != null) {
			if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
				focusState = FocusState.Focused;
			}
		}
	}

	/** Records the prepared item's length (seconds, rounded up to cover the whole track) before it plays. */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (currentItem != null && getDuration() > 0) {
			// Example: 61 001 ms gives (61001 + 999) / 1000 = 62 seconds, while exactly 61 000 ms
			// stays 61.
			currentItem.duration = (getDuration() + 999) / 1000;
		}
		// A seek requested before preparation is applied now, but only if the source is seekable;
		// for live streams it is dropped.
		if (pendingSeek > 0 && player != null && player.supports(PlayerCommand.SEEK_TO)) {
			player.seekTo(pendingSeek);
			onSourceSeek(source, pendingSeek);
		}
		// Cleared in every case, so the seek cannot carry over to a later track.
		pendingSeek = 0;
		setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	/** A finished track moves on by the playlist's repeat rules unless autoPlay is off, else playback stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The position loop stops first, so no POSITION_CHANGED is sent for the finished track.
		handler.removeCallbacks(positionUpdater);
		if (autoPlay && playlist != null && playlist.advance(AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentIndex(), 0);
		} else {
			// stop runs before onPlaybackCompleted, so the subclass hook sees the Stopped state.
			stop();
			onPlaybackCompleted();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		broadcastError("Media player error (what " + what + ", extra " + extra + ")");
		stop();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			// A permanent loss pauses and gives up focus; resumeOnGain ends up false, so playback
			// waits for the user.
			pause(true);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// A transient loss pauses without abandoning focus but records no focus, so gainFocus
			// asks again on resume; pause set resumeOnGain if a track was playing.
			pause(false);
			focusState = FocusState.NoFocusNoDuck;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			focusState = FocusState.NoFocusCanDuck;
			if (player != null) {
				// Ducking lowers both channels to 20% without pausing.
				player.setVolume(0.2f);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focusState = FocusState.Focused;
			if (player != null) {
				// Full volume is restored on any gain, including a gain after ducking.
				player.setVolume(1f);
			}
			if (resumeOnGain && playerState == PlayerState.Paused && player != null) {
				resume();
			}
			resumeOnGain = false;
		}
	}

	public void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			// The playlist is updated before the broadcast, so receivers that read it see the new
			// state.
			playlist.setState(state);
		}
		final Intent intent = broadcastIntent("broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", state.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		// CURRENT_ITEM is parcelled into the broadcast and can be null.
		intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	/** Posts the playing notification. */
	public void updateNotification(String text) {
		postNotification(getPlayModeId(), getPauseModeId(), text);
	}

	public String getTrackTitle() {
		final String title = currentItem != null ? currentItem.getTitle() : null;
		// A missing or empty title falls back to the no_track string.
		return title != null && title.length() > 0 ? title : getString(R.string.no_track);
	}

	/** Starts the prepared player and the once-a-second POSITION_CHANGED broadcasts. */
	public void startPlayer() {
		if (player != null && player.supports(PlayerCommand.START)) {
			player.start();
			// Removing before posting keeps exactly one position loop running even if startPlayer
			// is called twice.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
	}

	/** Pauses when playing; releaseFocus is false for a transient focus loss, which resumes on gain. */
	public void pause(boolean releaseFocus) {
		// This is computed before the state check: a transient pause of a playing track sets it,
		// and any other call clears it.
		resumeOnGain = !releaseFocus && playerState == PlayerState.Playing;
		if (playerState == PlayerState.Playing && player != null && player.supports(PlayerCommand.PAUSE)) {
			player.pause();
			handler.removeCallbacks(positionUpdater);
			setPlayerState(PlayerState.Paused);
			onPlaybackPaused();
			// The ids are swapped here, so the paused notification replaces the playing one.
			postNotification(getPauseModeId(), getPlayModeId(), getTrackTitle());
		}
		if (releaseFocus) {
			abandonFocus();
		}
	}

	/** Plays the next track (playlist.advance(MANUAL)). */
	public void skip() {
		// When advance returns false, the current playback is left as it is.
		if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
			playTrack(playlist.getCurrentIndex(), 0);
		}
	}

	/** Stops and releases the player, drops focus and notifications; the service keeps running. */
	public void stop() {
		resumeOnGain = false;
		handler.removeCallbacks(positionUpdater);
		// Steps run in order: position loop, player, focus, notifications, then the Stopped
		// broadcast and finally the subclass hook.
		releasePlayer();
		abandonFocus();
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(getPlayModeId());
			manager.cancel(getPauseModeId());
		}
		setPlayerState(PlayerState.Stopped);
		onPlaybackStopped();
	}

	public void rewind() {
		seekTo(0);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playlist takes over the player's state, so its rows show what is playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The playlist gets the current state at once, not just on the next change.
			playlist.setState(playerState);
		}
	}

	/** Lets a subclass reset its playback hooks before the next command; playback goes on. */
	public void reset() {
		onPlaybackReset();
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void seekTo(int millis) {
		// The seek is ignored when the player is unprepared or the source is live, since supports
		// checks both.
		if (player != null && player.supports(PlayerCommand.SEEK_TO)) {
			player.seekTo(millis);
			onSourceSeek(source, millis);
		}
	}

	public int getPosition() {
		// Returns -1 when there is no player or it is unprepared.
		return player != null ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return player != null ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isRunning() {
		return playerState != PlayerState.Stopped;
	}

	public boolean isActive() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Preparing;
	}

	public boolean isPrepared() {
		return player != null && player.isPrepared();
	}

	public boolean isStreaming() {
		// Both depend on the item last loaded, which stop does not clear.
		return currentItem != null && streaming;
	}

	public boolean isPlayingFile() {
		return currentItem != null && !streaming;
	}

	public int getTrackIndex() {
		return playlist != null ? playlist.getCurrentIndex() : -1;
	}

	public PlayerState getState() {
		return playerState;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public RepeatMode getRepeatMode() {
		// With a playlist, its own mode wins; repeatMode answers only when there is none.
		return playlist != null ? playlist.getRepeatMode() : repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		// The mode is stored here and also passed to the current playlist, if any.
		repeatMode = mode;
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public ShuffleMode getDefaultShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	/** PREV: the playlist's previous track (the first one again at the start). */
	private void previous() {
		if (playlist != null && playlist.size() > 0) {
			playlist.previous();
			playTrack(playlist.getCurrentIndex(), 0);
		}
	}

	private void resume() {
		resumeOnGain = false;
		// Without focus nothing resumes, and gainFocus has already broadcast ERROR.
		if (gainFocus()) {
			setPlayerState(PlayerState.Playing);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			startPlayer();
		}
	}

	/** Selects the playlist's track at index and prepares it, once focus is held. */
	private void playTrack(int index, int seek) {
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			broadcastError("No track at index " + index);
		} else if (gainFocus()) {
			// Example: playing index 2 again while it is current and loaded gives changed false,
			// so no TRACK_CHANGED is sent, but the track still reloads from seek.
			final boolean changed = index != playlist.getCurrentIndex() || !item.isSameItem(currentItem);
			// The index is set before TRACK_CHANGED goes out, so receivers that read the playlist
			// see the new track.
			playlist.setIndex(index);
			if (changed) {
				final Intent intent = broadcastIntent("broadcast.TRACK_CHANGED");
				intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
				sendBroadcast(intent);
			}
			load(item, seek);
		}
	}

	/**
	 * Loads an asset (from the playlist's folder), a downloaded remote file, a local path or else a
	 * stream URL into a new player and prepares it; playback starts in onPrepared.
	 */
	private void load(AudioItem item, int seek) {
		// The old player is stopped and freed before the new one is made, so only one player
		// exists at a time.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		currentItem = item;
		// Kept for onPrepared, since the seek has to wait until preparation ends.
		pendingSeek = seek;
		final String uri = item.getUri();
		// The service itself receives all three player callbacks.
		player = new AudioPlayer(this, this, this);
		try {
			if (item.isAsset()) {
				final String folder = playlist != null ? playlist.getFolder() : null;
				// Example: folder audio and uri ep1.mp3 give the asset path audio/ep1.mp3; with no
				// folder, the uri is the asset path.
				source = folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
				streaming = false;
				final AssetFileDescriptor afd = getAssets().openFd(source);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor is closed whether or not setDataSource succeeds.
					afd.close();
				}
			} else {
				// A downloaded copy is used only when the cache reports it downloaded and the file
				// still exists; otherwise the uri is played directly.
				if (item.isDownloadable() && audioCache != null && audioCache.isDownloaded(uri)
						&& new File(audioCache.getPath(uri)).exists()) {
					source = audioCache.getPath(uri);
					streaming = false;
				} else {
					source = uri;
					// Local paths are files, so only remote uris count as streaming.
					streaming = !item.isLocal();
				}
				// Live items are marked unseekable, so SEEK_TO is refused on them.
				player.setDataSource(source, !item.isLive());
			}
			onSourceChanged(source);
			// The state moves to Preparing before prepareAsync, so Playing is reached only in
			// onPrepared.
			setPlayerState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			broadcastError("Unable to play " + uri + ": " + e.getMessage());
			stop();
		}
	}

	/** True when focus is held (asking for it first); otherwise broadcasts ERROR. */
	private boolean gainFocus() {
		onFocusGained();
		if (focusState != FocusState.Focused) {
			broadcastError("Audio focus was not granted");
			return false;
		}
		return true;
	}

	private void abandonFocus() {
		if (audioFocusHelper != null) {
			audioFocusHelper.abandonFocus();
		}
		// Reset even when there is no helper, so the next gainFocus requests focus again.
		focusState = FocusState.NoFocusNoDuck;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Posts the notification under id and cancels the one under otherId. */
	@SuppressWarnings("deprecation")
	private void postNotification(int id, int otherId, String text) {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		final Notification.Builder builder;
		// Android O and later need a channel; below that, the older builder constructor is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!channelCreated) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
				channelCreated = true;
			}
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, Podcast14415.class), PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(contentIntent);
		// Cancelling the other id leaves only one of the two notifications on screen.
		manager.cancel(otherId);
		manager.notify(id, builder.build());
	}

	private Intent broadcastIntent(String name) {
		final Intent intent = new Intent();
		intent.setAction(PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcastError(String message) {
		final Intent intent = broadcastIntent("broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
