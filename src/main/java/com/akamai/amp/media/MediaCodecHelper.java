/*
 * Implements IPlayerCodecHelper on top of a MediaEngine. setSurface stores the surface, and
 * createStreamingMediaPlayer builds and starts one engine with it, so the surface must be set
 * first. enqueueBuffer wraps each segment into a MediaBuffer for the engine. Queries return fixed
 * defaults while no engine exists. The on* callbacks forward to the registered
 * IStreamPropertiesChange listener. releasePlayer terminates and drops the engine.
 */
package com.akamai.amp.media;

import android.util.Log;
import android.view.Surface;

import com.akamai.amp.media.decoder.MediaBuffer;
import com.akamai.amp.media.decoder.MediaEngine;
import com.akamai.amp.media.hls.PlayingSegmentInfo;
import com.akamai.amp.media.mute.MuteHelper;

public class MediaCodecHelper implements IPlayerCodecHelper {
	private final String TAG = "MediaCodecHelper";
	/**
	 * Null until createStreamingMediaPlayer and again after releasePlayer; mute, unmute and
	 * setVolume pass it to MuteHelper without checking.
	 */
	private MediaEngine _mediaEngine;
	private IStreamPropertiesChange mEventsListener;
	/**
	 * Also decides audio-only mode: a null surface makes isAudioOnly true and isSurfaceAvailable
	 * false.
	 */
	private Surface _surface;
	private int _lastQualityIndex = 0;
	
	@Override
	public boolean isResettingTimestamps() {
		return true;
	}

	@Override
	public void initEventCallbacks() {
		Log.d(TAG, "initEventCallbacks");
	}

	@Override
	public boolean initNativeEngine() {
		Log.d(TAG, "initNativeEngine");
		return true;
	}

	@Override
	public void setOnStreamPropertiesChange(IStreamPropertiesChange listener) {
		Log.d(TAG, "setOnStreamPropertiesChange");
		mEventsListener = listener;
	}

	@Override
	public boolean isLibraryLoaded() {
		return true;
	}

	@Override
	public void setSurface(Surface surface) {
		Log.d(TAG, "setSurface");
		_surface = surface;
	}

	@Override
	public boolean createStreamingMediaPlayer() {
		Log.d(TAG, "createStreamingMediaPlayer");
		// Only the first call creates and starts an engine; later calls keep it, so a surface set
		// afterwards does not reach the running engine.
		if(_mediaEngine == null) {
			_mediaEngine = new MediaEngine(this, _surface);
			_mediaEngine.start();
		}
		
		return true;
	}


	@Override
	public int getBufferInQueue() {
		if (_mediaEngine != null) {
			return _mediaEngine.getBufferCount();
		}
		// With no engine the count is Integer.MAX_VALUE rather than 0, so it never reads as an
		// empty queue.
		return Integer.MAX_VALUE;
	}

	@Override
	public void setPlayingPauseState(boolean playing) {
		Log.d(TAG, "setPlayingPauseState: " + playing);
		if(_mediaEngine != null) {
			_mediaEngine.setMediaState(playing ? MediaEngine.MEDIA_STATE_PLAYING : MediaEngine.MEDIA_STATE_PAUSED);
		}
	}

	
	 @Override
	 public boolean enqueueBuffer(String segmentUrl, byte[] data, boolean discontinuity, boolean formatChange, int bitrateIndex, boolean lastSegment, int segmentPosition, int segmentOffset) {
		 Log.d(TAG, "enqueueBuffer: " + segmentUrl);
		 
		 if(_mediaEngine != null) {
			 // Every segment is tagged as audio-video; with no engine the data is not queued, yet
			 // true is still returned.
			 _mediaEngine.enqueueBuffer(new MediaBuffer(data, segmentUrl, discontinuity, formatChange, lastSegment, MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO, segmentPosition, bitrateIndex, segmentOffset));
		 }
		 
		 return true;
	 }

	@Override
	public long getTimePosition() {
		if (_mediaEngine != null) {
			// Reads the engine's masterSampleTime field directly, giving 0 when no engine exists.
			return  _mediaEngine.masterSampleTime;
		}

		return 0;
	}

	@Override
	public void clearBuffer() {
		Log.d(TAG, "clearBuffer");
		if(_mediaEngine != null) {
			_mediaEngine.setMediaState(MediaEngine.MEDIA_STATE_PAUSED);
			_mediaEngine.clearBuffers();
		}
	}

	@Override
	public int getBitrateOfLastSegmentPushed() {
		// The last bitrateIndex passed to onVideoPropertiesChange, 0 until the first call.
		return _lastQualityIndex;
	}

	@Override
	public boolean isRebuffering() {
		Log.d(TAG, "isRebuffering");
		return _mediaEngine != null ? _mediaEngine.isRebuffering() : false;
	}

	/**
	 * Fills in the currently playing segment; the offset is always 0.
	 *
	 * @param currentSegment the currentSegment
	 * @return 0 if the current segment is known, -1 otherwise
	 */
	@Override
	public int getCurrentPosition(PlayingSegmentInfo currentSegment) {
		// Without an engine the path keeps whatever the caller's object held, so the result then
		// depends on that prior value.
		if (_mediaEngine != null)
			currentSegment.path = _mediaEngine.getCurrentSegmentURL();
		
		currentSegment.offset = 0;
		return currentSegment.path != null ? 0 : -1;
	}

	@Override
	public void mute() {
		MuteHelper.mute(_mediaEngine);
	}

	@Override
	public void unmute() {
		MuteHelper.unmute(_mediaEngine);
	}

	@Override
	public boolean isAudioOnly() {
		Log.d(TAG, "isAudioOnly");
		return _surface == null;
	}

	@Override
	public boolean isSurfaceAvailable() {
		Log.d(TAG, "isSurfaceAvailable");
		return _surface != null;
	}

	@Override
	public void releasePlayer() {
		Log.d(TAG, "releasePlayer");
		if(_mediaEngine != null) {
			_mediaEngine.terminate();
			// Dropping the reference lets createStreamingMediaPlayer build a fresh engine; until
			// then engine-dependent calls fall back to their defaults.
			_mediaEngine = null;
		}
	}

	@Override
	public void shutdownNativeMediaEngine() {
		Log.d(TAG, "shutdownNativeMediaEngine");
		// nothing to do here
	}

	@Override
	public void setVolume(float volume) {
		MuteHelper.setVolume(_mediaEngine, volume);
	}

	@Override
	public void close() {
		Log.d(TAG, "close");
		// Only the listener is detached; the engine keeps running, and later callbacks are logged
		// but no longer forwarded.
		mEventsListener = null;
	}

	@Override
	public int onVideoPropertiesChange(int width, int height, int fps, int bitrateIndex) {
		Log.d(TAG, "onVideoPropertiesChange");
		if (mEventsListener != null) {
			mEventsListener.onVideoPropertiesChange(width, height, fps, bitrateIndex);
		}
		// Stored whether or not a listener is set, so getBitrateOfLastSegmentPushed always
		// reflects the latest call.
		_lastQualityIndex = bitrateIndex;
		return 0;
	}

	@Override
	public int onAudioPropertiesChange(int channels, int sampleRate,int bitrate) {
		Log.d(TAG, "onAudioPropertiesChange");
		if (mEventsListener != null) {
			mEventsListener.onAudioPropertiesChange(channels, sampleRate, bitrate);
		}
		return 0;
	}

	@Override
	public int onStartBuffering() {
		Log.d(TAG, "onStartBuffering");
		if (mEventsListener != null) {
			mEventsListener.onStartBuffering();
		}
		return 0;
	}

	@Override
	public int onEndBuffering() {
		Log.d(TAG, "onEndBuffering");
		if (mEventsListener != null) {
			mEventsListener.onEndBuffering();
		}
		return 0;
	}

	@Override
	public int onPlaybackFinished() {
		Log.d(TAG, "onPlaybackFinished");
		if (mEventsListener != null) {
			mEventsListener.onPlaybackFinished();
		}
		return 0;
	}

	public int onError() {
		Log.d(TAG, "onError");
		if (mEventsListener != null) {
			mEventsListener.onError();
		}
		// After forwarding the error, the engine is paused, cleared and terminated, so further
		// playback needs createStreamingMediaPlayer again.
		clearBuffer();
		releasePlayer();
		return 0;
	}
}
