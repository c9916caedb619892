/*
 * Wraps the AudioManager focus calls around one listener, so AudioService requests and abandons
 * focus with the same object.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;
import android.media.AudioManager;

/** Requests and abandons audio focus on the music stream for one focus listener. */
public class AudioFocusHelper {
	private final AudioManager audioManager;
	private final AudioManager.OnAudioFocusChangeListener listener;

	public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	@SuppressWarnings("deprecation")
	public boolean requestFocus(int durationHint) {
		// Only AUDIOFOCUS_REQUEST_GRANTED counts as success; any other result gives false.
		return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	public boolean abandonFocus() {
		// The same listener that was used in the request must be passed here for the system to
		// match the two.
		return audioManager.abandonAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
}
