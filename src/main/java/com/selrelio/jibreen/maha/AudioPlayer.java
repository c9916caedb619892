/*
 * Keeps one MediaPlayer for the life of the object, and the constructor wraps the prepared and
 * error listeners to keep the prepared flag current. Calls go in this order: setDataSource,
 * prepareAsync, then start, pause and seekTo once prepared. release ends the object's use, and
 * AudioService builds a new AudioPlayer for each track.
 */
package com.selrelio.jibreen.maha;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Small wrapper over {@link MediaPlayer} used by AudioService. It remembers whether the player is
 * prepared and whether its source can seek (live streams can't), so callers can ask
 * {@link #supports(PlayerCommand)} before issuing a command.
 */
public class AudioPlayer {
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean prepared;
	/**
	 * Defaults to true; only the String form of setDataSource can set it to false.
	 */
	private boolean seekable = true;

	public AudioPlayer(final MediaPlayer.OnPreparedListener onPrepared,
			MediaPlayer.OnCompletionListener onCompletion, final MediaPlayer.OnErrorListener onError) {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The flag is set before the caller's listener runs, so supports() and getDuration
				// already work inside onPrepared.
				prepared = true;
				onPrepared.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(onCompletion);
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The flag is cleared so later supports() calls refuse commands on a player in its
				// error state.
				prepared = false;
				return onError.onError(mp, what, extra);
			}
		});
	}

	/** A path or URL; seekable is false for live streams. */
	public void setDataSource(String path, boolean seekable) throws IOException {
		this.seekable = seekable;
		mediaPlayer.setDataSource(path);
	}

	/** A section of a file, e.g. an asset; always seekable. */
	public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		seekable = true;
		mediaPlayer.setDataSource(fd, offset, length);
	}

	public void prepareAsync() {
		// The flag is cleared first because a new source is loading; only the prepared callback
		// sets it to true again.
		prepared = false;
		mediaPlayer.prepareAsync();
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	/** Stops playback if prepared and frees the player; it can't be used afterwards. */
	public void release() {
		// stop() is called only on a prepared player, so an unprepared or failed player goes
		// straight to release.
		if (prepared) {
			mediaPlayer.stop();
		}
		prepared = false;
		mediaPlayer.release();
	}

	public void seekTo(int millis) {
		mediaPlayer.seekTo(millis);
	}

	public void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	/** In ms, -1 when not prepared. */
	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** In ms, -1 when not prepared or unknown. */
	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean supports(PlayerCommand cmd) {
		if (cmd == PlayerCommand.SEEK_TO) {
			// SEEK_TO also needs a seekable source, while every other command only needs
			// preparation; for example, START on a live stream is allowed but SEEK_TO is not.
			return prepared && seekable;
		}
		return prepared;
	}
}
