package com.akamai.amp.media.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.akamai.amp.utils.LogManager;

/**
 * Requests and abandons the audio focus for media playback. The listener of the last request is
 * kept, since the focus can only be abandoned with the listener (or request) it was asked with.
 */
public class AudioFocusManager {
	private static final String TAG = "AudioFocusManager";

	private AudioManager audioManager;
	private AudioManager.OnAudioFocusChangeListener listener;
	private AudioFocusRequest focusRequest;
	private boolean requested = false;
	private boolean granted = false;

	public AudioFocusManager(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean isAudioFocusRequested() {
		return requested;
	}

	public boolean isAudioFocusGranted() {
		return granted;
	}

	@SuppressWarnings("deprecation")
	public void requestAudioFocus(AudioManager.OnAudioFocusChangeListener focusListener) {
		if (audioManager == null) {
			return;
		}
		listener = focusListener;
		int result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
							.build())
					.setOnAudioFocusChangeListener(focusListener)
					.build();
			result = audioManager.requestAudioFocus(focusRequest);
		} else {
			result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		requested = true;
		granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		LogManager.log(TAG, "Audio focus requested, granted: " + granted);
	}

	/**
	 * Gives the focus back, if it was requested; safe to call at any time.
	 */
	@SuppressWarnings("deprecation")
	public void abandonAudioFocus() {
		if (!requested || audioManager == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
			audioManager.abandonAudioFocusRequest(focusRequest);
		} else {
			audioManager.abandonAudioFocus(listener);
		}
		focusRequest = null;
		listener = null;
		requested = false;
		granted = false;
		LogManager.log(TAG, "Audio focus abandoned");
	}
}
