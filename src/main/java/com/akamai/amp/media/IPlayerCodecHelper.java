/*
 * The view calls setOnStreamPropertiesChange, initNativeEngine and initEventCallbacks once; each
 * session then runs setSurface (null for audio only), createStreamingMediaPlayer and
 * setPlayingPauseState, feeds segments through enqueueBuffer, and ends with clearBuffer and
 * releasePlayer; shutdownNativeMediaEngine and close come last.
 */
package com.akamai.amp.media;

import android.view.Surface;

import com.akamai.amp.media.hls.PlayingSegmentInfo;
import com.akamai.amp.media.mute.IMuteable;

/**
 * A decoder that plays the TS segments it is given: MediaCodecHelper (MediaCodec) or
 * NativeMediaPlayerHelper (native library). setSurface must come before createStreamingMediaPlayer.
 */
interface IPlayerCodecHelper extends IMuteable {

	boolean isResettingTimestamps();

	void initEventCallbacks();

	boolean initNativeEngine();

	void setOnStreamPropertiesChange(IStreamPropertiesChange listener);

	boolean isLibraryLoaded();

	void setSurface(Surface surface);

	boolean createStreamingMediaPlayer();

	int getBufferInQueue();

	void setPlayingPauseState(boolean playing);

	/**
	 * discontinuity marks a segment after a seek or a forced format change, formatChange a bitrate
	 * index other than the last queued one; the view counts false as an invalid segment.
	 */
	boolean enqueueBuffer(String segmentUrl, byte[] data, boolean discontinuity, boolean formatChange, int bitrateIndex, boolean lastSegment, int segmentPosition, int segmentOffset);

	/**
	 * In milliseconds; the view counts the position from this clock's value at the first segment
	 * of a timeline.
	 */
	long getTimePosition();

	void clearBuffer();

	int getBitrateOfLastSegmentPushed();

	boolean isRebuffering();

	int getCurrentPosition(PlayingSegmentInfo currentSegment);

	boolean isAudioOnly();

	boolean isSurfaceAvailable();

	void releasePlayer();

	void shutdownNativeMediaEngine();

	void close();

	int onVideoPropertiesChange(int width, int height, int fps, int bitrateIndex);

	int onAudioPropertiesChange(int channels, int sampleRate, int bitrate);

	int onStartBuffering();

	int onEndBuffering();

	int onPlaybackFinished();
}
