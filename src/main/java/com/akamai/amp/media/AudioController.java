package com.akamai.amp.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;

/**
 * Holds one streaming AudioTrack and one byte buffer; FillBuffer always writes the whole buffer,
 * so its full length must hold valid audio.
 */
class AudioController implements IMuteable {
	// This is the global AudioTrack instance used for playing audio data
	private AudioTrack mAudio = null;

	// Buffer holding the audio data to be written to the audio track
	private byte[] mAudioBuffer;


	// This method checks if enough audioData was enqueued to the audio track
	// and enqueues
	// some more audio data if needed
	//
	// Always returns 1
	public int FillBuffer() {
		if (null != mAudio && null != mAudioBuffer) {
			int position = 0;

			// Loops until every byte is accepted. A write of 0 took nothing, so it waits 1 ms and
			// retries. A negative result is an error code and drops the rest of the buffer.
			while (position < mAudioBuffer.length) {
				// Enqueue the current audio buffer to the audio track for
				// playback
				int written = mAudio.write(mAudioBuffer, position,
						mAudioBuffer.length - position);

				if (written > 0) {
					position += written;
				} else if (0 == written) {
					try {
						// Wait for 1 ms before enqueuing the audio buffer
						// later.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// This should never happen. Wake up isn't a problem.
					}
				} else {
					Log.e("AudioController", "FillBuffer error: " + written);
					break;
				}
			}
		}

		// Also returns 1 after a write error, so the result cannot signal failure.
		return 1;
	}

	// This method initializes the audio hardware and data buffer for playback
	//
	// Returns the buffer size in bytes
	public int InitAudio(int sampleRate, int numberOfChannels,
			int encoding, int bufferSize) {
		// Only the first call after construction, DeinitAudio or StopAudioPlayback builds a track.
		// Later calls ignore their arguments and return the current buffer length.
		if (null == mAudio) {
			// Any channel count other than 1 means stereo. Encoding 1 selects 16-bit PCM and any
			// other value 8-bit.
			int channels = (numberOfChannels == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO
					: AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			int bytes = (encoding == 1) ? AudioFormat.ENCODING_PCM_16BIT
					: AudioFormat.ENCODING_PCM_8BIT;

			// The size is raised to the platform minimum, e.g. a request of 1024 with a minimum of
			// 4096 becomes 4096.
			if (AudioTrack.getMinBufferSize(sampleRate, channels, bytes) > bufferSize) {
				bufferSize = AudioTrack.getMinBufferSize(sampleRate, channels,
						bytes);
			}

			// Check if the application buffer has already been allocated and if
			// it's big enough
			if (null == mAudioBuffer || mAudioBuffer.length < bufferSize) {
				// The buffer only grows, so a larger kept buffer can be longer than the track's
				// own buffer size.
				mAudioBuffer = new byte[bufferSize];
			}

			// Initialize the audio hardware
			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					channels, bytes, bufferSize, AudioTrack.MODE_STREAM);

			// Start playback. At this stage, there is no audio data in the data
			// queue,
			// so no playback will really happen until the Fill method will be
			// called
			// and will fill in the data queue.
			mAudio.play();
			// Runs after mAudio is set, since mute() and unmute() act on mAudio.
			MuteHelper.setCurrentMuteState(this);
		}

		// Return the size of the audio buffer
		return mAudioBuffer.length;
	}

	// This method returns a pointer to the audio data buffer. This buffer is
	// always initialized in
	// InitAudio with enough memory.
	public byte[] GetBuffer() {
		return mAudioBuffer;
	}

	// This method releases the audio data buffer and the audio player
	public int DeinitAudio() {
		if (null != mAudio) {
			mAudio.stop();
			mAudio.release();

			mAudio = null;
		}

		// Null the buffer reference, this is the same buffer which was
		// allocated in the InitAudio method.
		mAudioBuffer = null;

		return 1;
	}

	// This method stops the audio hardware
	//
	// Returns 1 (always success)
	public int StopAudioPlayback() {
		// Same teardown as DeinitAudio but keeps mAudioBuffer, which the next InitAudio reuses if
		// it is large enough.
		if (null != mAudio) {
			mAudio.stop();
			mAudio.release();

			mAudio = null;
		}

		return 1;
	}

	// This method can be used to initialize the playback thread according to
	// the application needs.
	public int InitAudioThread() {
		// Set audio thread priority to the maximum.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		return 1;
	}

	public void InitializeAudioInterface() {
		// Initialize all required java callbacks
		InitAudioJavaCallbacks();
	}

	// This method pauses the audio hardware
	//
	// Returns 1 on success, 0 if there is no audio track
	public int PauseAudioPlayback() {
		// Returns 0 when no track exists, which also happens after a stop or deinit.
		if (null != mAudio) {
			mAudio.pause();

			return 1;
		} else {

			return 0;
		}
	}

	// This method resumes the audio hardware
	//
	// Returns 1 on success, 0 if there is no audio track
	public int ResumeAudioPlayback() {
		if (null != mAudio) {
			mAudio.play();

			return 1;
		} else {
			return 0;
		}
	}

	public native void InitAudioJavaCallbacks();

	@Override
	public void mute() {
		MuteHelper.mute(mAudio);
	}

	@Override
	public void unmute() {
		MuteHelper.unmute(mAudio);
	}

	@Override
	public void setVolume(float volume) {
	}
}
