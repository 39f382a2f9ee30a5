package com.akamai.amp.media.mute;

import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;

import com.akamai.exoplayer2.SimpleExoPlayer;

/**
 * Keeps the process-wide mute state and applies it to the audio outputs of the engines.
 *
 * The IMuteable forms record the state and hand the call on to the object's own mute(), unmute()
 * or setVolume(), which reaches its audio output (player, audio track...) through the forms below. A
 * call that comes back for the same object from inside its own method (the base
 * VideoPlayerView has no output of its own) ends there.
 */
public final class MuteHelper {

	/**
	 * The volume used while another app holds the audio focus and lets this one duck.
	 */
	public static final float DUCK_VOLUME = 0.2f;

	private static final float FULL_VOLUME = 1f;
	private static final float NO_VOLUME = 0f;

	private static volatile boolean muted = false;
	private static final ThreadLocal<IMuteable> applying = new ThreadLocal<IMuteable>();

	private MuteHelper() {}

	public static boolean isMuted() {
		return muted;
	}

	public static void mute(IMuteable muteable) {
		muted = true;
		apply(muteable, true, NO_VOLUME);
	}

	public static void unmute(IMuteable muteable) {
		muted = false;
		apply(muteable, false, -1);
	}

	/**
	 * Hands the volume on to the object's own setVolume; the mute state is left as it is.
	 */
	public static void setVolume(IMuteable muteable, float newVolume) {
		apply(muteable, false, newVolume);
	}

	public static void setMuteState(IMuteable muteable, boolean mute) {
		if (mute) {
			mute(muteable);
		} else {
			unmute(muteable);
		}
	}

	/**
	 * Applies the current process-wide state again, e.g. after the volume was changed while the
	 * player was in the background.
	 */
	public static void setCurrentMuteState(IMuteable muteable) {
		setMuteState(muteable, muted);
	}

	public static void mute(MediaPlayer mediaPlayer) {
		muted = true;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(NO_VOLUME, NO_VOLUME);
		}
	}

	public static void unmute(MediaPlayer mediaPlayer) {
		muted = false;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(FULL_VOLUME, FULL_VOLUME);
		}
	}

	public static void setVolume(MediaPlayer mediaPlayer, float newVolume) {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(newVolume, newVolume);
		}
	}

	public static void mute(AudioTrack audioTrack) {
		muted = true;
		setTrackVolume(audioTrack, NO_VOLUME);
	}

	public static void unmute(AudioTrack audioTrack) {
		muted = false;
		setTrackVolume(audioTrack, FULL_VOLUME);
	}

	public static void mute(SimpleExoPlayer player) {
		muted = true;
		trySetVolume(player, NO_VOLUME);
	}

	public static void unmute(SimpleExoPlayer player) {
		muted = false;
		trySetVolume(player, FULL_VOLUME);
	}

	/**
	 * Sets the player's volume when there is a player; does nothing before it exists.
	 */
	public static void trySetVolume(SimpleExoPlayer player, float newVolume) {
		if (player != null) {
			player.setVolume(newVolume);
		}
	}

	/**
	 * Calls mute() when mute is set, otherwise unmute() for a negative volume or
	 * setVolume(newVolume).
	 */
	private static void apply(IMuteable muteable, boolean mute, float newVolume) {
		IMuteable previous = applying.get();
		if (muteable == null || previous == muteable) {
			return;
		}
		applying.set(muteable);
		try {
			if (mute) {
				muteable.mute();
			} else if (newVolume < 0) {
				muteable.unmute();
			} else {
				muteable.setVolume(newVolume);
			}
		} finally {
			applying.set(previous);
		}
	}

	@SuppressWarnings("deprecation")
	private static void setTrackVolume(AudioTrack audioTrack, float newVolume) {
		if (audioTrack == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			audioTrack.setVolume(newVolume);
		} else {
			audioTrack.setStereoVolume(newVolume, newVolume);
		}
	}
}
