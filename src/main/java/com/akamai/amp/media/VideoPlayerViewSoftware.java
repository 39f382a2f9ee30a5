/*
 * Plays streams through a native software decoder by passing each request to a renderer and
 * mirroring the renderer's state. initialize loads the native library. If that works, it creates
 * the renderer, registers this view as its events listener and installs it as the GL renderer.
 * play and playAudio go through the base class and then playUrlInternal, which resets the error
 * codes and either starts the URL or queues it while a load is still in progress. Renderer events
 * come back through onPlayerEvent, which copies error codes or the video size into view fields
 * before refiring. Most other methods forward to the renderer after a null guard.
 */
package com.akamai.amp.media;

import android.content.Context;
import android.view.SurfaceHolder;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.NativeLibraryLoader;
import com.akamai.exoplayer2.source.TrackGroupArray;

import java.util.Date;
import java.util.List;

/**
 * Video player view for the software decoding engine. Decoding and rendering are done by the
 * native player library through {@link PlayerRenderer}, which is this view's GL renderer. The view
 * forwards its API to the renderer and re-fires the renderer's events to its own listeners.
 *
 * When the native library cannot be loaded no renderer is created: every getter answers a
 * neutral value and play reports ERROR_RESOURCES_ISSUE with event 4.
 */
public class VideoPlayerViewSoftware extends VideoPlayerView implements IPlayerEventsListener {

	/**
	 * Log tag, passed both to the log calls and to the native library loader.
	 */
	private static final String TAG = "Android SDK SW";
	/**
	 * Native library loaded in initialize; the renderer is created only when this load reports
	 * success.
	 */
	private static final String PLAYER_LIBRARY = "android_player";

	// Assigned in initialize(), which runs from the base constructor before field initializers:
	// no initializer on these fields.
	private PlayerRenderer mRenderer;

	public VideoPlayerViewSoftware(Context context, LicenseManager lManager) {
		super(context, lManager);
	}

	@Override
	protected void initialize(Context context) {
		super.initialize(context);

		// The renderer's constructor calls into the native library right away, so it is created
		// only when the library is there.
		if (NativeLibraryLoader.load(PLAYER_LIBRARY, TAG)) {
			mRenderer = new PlayerRenderer(context);
			// The listener is registered before setRenderer, so events from the renderer reach
			// onPlayerEvent from the start.
			mRenderer.addEventsListener(this);
			setRenderer(mRenderer);
		} else {
			LogManager.error(TAG, "Native library " + PLAYER_LIBRARY + " not available: software decoding disabled");
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Focus is requested whether or not the native library loaded.
		requestFocus();
	}

	@Override
	public void play(MediaResource mrMedia, int iStartTimeSeconds) {
		// When the abortPlayback flag is set, abortPlayback() is called and the base play is never
		// reached.
		if (abortPlayback) {
			abortPlayback();
			return;
		}
		// If the base class refuses playback, nothing is logged or fired here.
		if (!shouldAllowPlayback()) {
			return;
		}
		// The base call comes first because playUrlInternal reads getStreamUrl() and
		// mMediaResource rather than the mrMedia argument.
		super.play(mrMedia, iStartTimeSeconds);
		playUrlInternal(false, iStartTimeSeconds);
	}

	@Override
	public void playAudio(MediaResource mrMedia, int iStartTimeSeconds) {
		if (abortPlayback) {
			abortPlayback();
			return;
		}
		if (!shouldAllowPlayback()) {
			return;
		}
		super.playAudio(mrMedia, iStartTimeSeconds);
		// Same order as play, but with the audio-only flag set to true.
		playUrlInternal(true, iStartTimeSeconds);
	}

	private void playUrlInternal(boolean bIsAudioOnly, int iStartTimeSeconds) {
		LogManager.log(TAG, "Using Software Decoding Module. Url: " + getStreamUrl());
		// The codes are reset before the null check, so a failed start reports only this request's
		// error.
		mLastErrorCode = ERROR_SUCCESS;
		mLastHttpErrorCode = 0;

		if (mRenderer == null) {
			// With no renderer, isError later answers true through this code, because isError
			// falls back to mLastErrorCode.
			mLastErrorCode = ERROR_RESOURCES_ISSUE;
			fireEvent(PLAYER_EVENT_TYPE_ERROR);
			return;
		}

		// The base class's server parameters are loaded before the renderer receives the resource
		// and the URL.
		loadServerParameters();
		mRenderer.setMediaResource(mMediaResource);
		// A play request while a load is still going on is replayed by the renderer once that
		// load reports playing.
		if (mRenderer.isLoading()) {
			mRenderer.delayedPlayback(getStreamUrl(), bIsAudioOnly, iStartTimeSeconds);
		} else {
			mRenderer.playUrl(getStreamUrl(), bIsAudioOnly, iStartTimeSeconds);
		}
		// Cleared after each accepted start, whether it began now or was queued.
		mResumingAfterActivityResume = false;
	}

	// Events of the renderer, re-fired to the view's listeners. The answer goes back to the
	// renderer, so a plugin vetoing event 14 interrupts the renderer's load.
	@Override
	public boolean onPlayerEvent(int eventType) {
		switch (eventType) {
			case PLAYER_EVENT_TYPE_ERROR:
				// The error codes are copied from the renderer into the view's fields before
				// listeners are told about the event.
				mLastErrorCode = mRenderer.getLastErrorCode();
				mLastHttpErrorCode = mRenderer.getLastHttpErrorCode();
				break;
			case PLAYER_EVENT_TYPE_SIZE_CHANGE:
				// The new size is stored in the view's fields before the size-change event is
				// refired.
				mVideoWidth = mRenderer.getVideoWidth();
				mVideoHeight = mRenderer.getVideoHeight();
				break;
			case PLAYER_EVENT_TYPE_LOAD_REQUESTED:
				// The veto is kept in mLoadWasInterruptedByPlugin; resume() clears it to false.
				mLoadWasInterruptedByPlugin = !fireEvent(eventType);
				return !mLoadWasInterruptedByPlugin;
			default:
				break;
		}
		// Other events, and errors or size changes once their values are copied, return whatever
		// the listeners answer.
		return fireEvent(eventType);
	}

	@Override
	public boolean onPlayerExtendedEvent(int eventType, int value1, int value2) {
		// Extended events carry two values and are passed on without changing any view state.
		return fireExtendedEvent(eventType, value1, value2);
	}

	@Override
	public void stop() {
		// The base stop runs even when there is no renderer.
		super.stop();
		if (mRenderer == null) {
			return;
		}
		// During a load the stop is deferred, just as playUrlInternal queues a play with
		// delayedPlayback.
		if (mRenderer.isLoading()) {
			mRenderer.delayedStop();
		} else {
			mRenderer.stop();
		}
		// Debug data is posted only after a stop request has reached the renderer.
		if (mDebuggingActive) {
			postDebugData();
		}
	}

	@Override
	public void onDestroy() {
		if (mRenderer != null) {
			// The renderer is torn down before the base onDestroy runs.
			mRenderer.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onDetachedFromWindow() {
		LogManager.log(TAG, "View Detached");
		if (mRenderer != null) {
			// Detaching stops the renderer directly, without delayedStop, even while a load is in
			// progress.
			mRenderer.stop();
		}
		super.onDetachedFromWindow();
	}

	// GLSurfaceView hands the surface callbacks to its GL thread, which exists only once a
	// renderer was set.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mRenderer != null) {
			super.surfaceCreated(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mRenderer != null) {
			super.surfaceChanged(holder, format, w, h);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mRenderer != null) {
			super.surfaceDestroyed(holder);
		}
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		if (mRenderer != null) {
			super.surfaceRedrawNeeded(holder);
		}
	}

	@Override
	public void pause() {
		if (mRenderer != null) {
			mRenderer.pause();
		}
	}

	@Override
	public void resume() {
		if (mRenderer != null) {
			mLoadWasInterruptedByPlugin = false;
			mRenderer.resume();
		}
	}

	@Override
	public void seek(int seconds) {
		if (mRenderer != null) {
			// Seconds are converted to milliseconds: seek(90) asks the renderer for 90000.
			mRenderer.seekInternal(seconds * 1000, 0);
		}
	}

	@Override
	public void seekToLive() {
		if (mRenderer != null) {
			mRenderer.seekToLive();
		}
	}

	@Override
	public boolean isError() {
		// Without a renderer, playUrlInternal sets ERROR_RESOURCES_ISSUE, so this answers true
		// after any play attempt.
		return mRenderer == null ? mLastErrorCode != ERROR_SUCCESS : mRenderer.isError();
	}

	@Override
	public boolean isFinished() {
		return mRenderer != null && mRenderer.isFinished();
	}

	@Override
	public boolean isPlaying() {
		return mRenderer != null && mRenderer.isPlaying();
	}

	@Override
	public boolean isPaused() {
		return mRenderer != null && mRenderer.isPaused();
	}

	@Override
	public boolean isLive() {
		return mRenderer != null && mRenderer.isLive();
	}

	@Override
	public boolean isSeeking() {
		return mRenderer != null && mRenderer.isSeeking();
	}

	@Override
	public boolean isAudioOnly() {
		return mRenderer != null && mRenderer.isAudioOnly();
	}

	@Override
	public int getStreamDuration() {
		return mRenderer == null ? 0 : mRenderer.getDuration();
	}

	@Override
	public int getCurrentStreamPosition() {
		// The renderer's position is in seconds with a fraction; the cast truncates it, so 12.7
		// becomes 12.
		return mRenderer == null ? 0 : (int) mRenderer.getTimePosition();
	}

	@Override
	public long getCurrentStreamPositionMS() {
		// The fraction is kept here: 12.7 seconds gives 12700 ms.
		return mRenderer == null ? 0 : (long) (mRenderer.getTimePosition() * 1000);
	}

	@Override
	public Date getCurrentStreamPositionAsDate() {
		return mRenderer == null ? null : mRenderer.getTimePositionAsDate();
	}

	@Override
	public int getPositionInDVR() {
		// The DVR position is the same value as the stream position.
		return getCurrentStreamPosition();
	}

	@Override
	public long getDVRLength() {
		return mRenderer == null ? 0 : mRenderer.getDVRLength();
	}

	@Override
	public double getRebufferingTime() {
		return mRenderer == null ? 0 : mRenderer.getRebufferingTime();
	}

	@Override
	public int getRebuffers() {
		return mRenderer == null ? 0 : mRenderer.getRebuffers();
	}

	@Override
	public int getBufferingPercentage() {
		// The renderer's percentage is truncated to an int: 45.9 becomes 45.
		return mRenderer == null ? 0 : (int) mRenderer.getBufferingPercentage();
	}

	@Override
	public long getBytesLoaded() {
		return mRenderer == null ? 0 : mRenderer.getBytesLoaded();
	}

	@Override
	public String getStreamsInfo() {
		return mRenderer == null ? "" : mRenderer.getStreamsInfo();
	}

	@Override
	public float getFPS() {
		// With no renderer this answers FPS_NOT_REPORTED rather than 0, so callers can tell it
		// apart from a measured rate.
		return mRenderer == null ? FPS_NOT_REPORTED : mRenderer.getFPS();
	}

	@Override
	public float getAvgFPS() {
		return mRenderer == null ? FPS_NOT_REPORTED : mRenderer.getAvgFPS();
	}

	@Override
	public float getEncodedFPS() {
		return mRenderer == null ? FPS_NOT_REPORTED : (float) mRenderer.getEncodedFPS();
	}

	@Override
	public int getLastMeasuredBandwidth() {
		return mRenderer == null ? BANDWIDTH_NOT_REPORTED : mRenderer.getLastMeasuredBandwidth();
	}

	@Override
	public void setFullScreen(boolean isFullscreen) {
		// true maps to the keep-aspect-ratio mode and false to none.
		setFullScreenMode(isFullscreen ? FULLSCREEN_MODE_KEEP_ASPECT_RATIO : FULLSCREEN_MODE_NONE);
	}

	@Override
	public void setFullScreenMode(int iMode) {
		// The mode is stored first so that isFullScreen() reflects the new value in the comparison
		// below. For example, if the renderer is windowed and the mode becomes keep-aspect-ratio,
		// it toggles once; setting the same mode again leaves the renderer as it is.
		mFullscreenMode = iMode;
		// The native renderer knows only full screen or not: it toggles.
		if (mRenderer != null && mRenderer.isFullScreen() != isFullScreen()) {
			mRenderer.toggleFullscreen();
		}
		// The event fires even when the renderer is missing or did not toggle.
		fireEvent(PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE);
	}

	@Override
	public long getCurrentBitrate() {
		return mRenderer == null ? BITRATE_NOT_REPORTED : mRenderer.getCurrentBitrate();
	}

	@Override
	public void setBitrateToPlay(int iBitrateIndex) throws Exception {
		if (mRenderer != null) {
			// The index is first turned into a bitrate value, because the renderer's
			// setBitrateToPlay takes a bitrate and not an index.
			mRenderer.setBitrateToPlay(mRenderer.getBitrateByIndex(iBitrateIndex));
		}
	}

	@Override
	public int getBitrateByIndex(int bitrateIndex) {
		return mRenderer == null ? 0 : mRenderer.getBitrateByIndex(bitrateIndex);
	}

	@Override
	public int getBitratesCount() {
		return mRenderer == null ? 0 : mRenderer.getBitratesCount();
	}

	@Override
	public int getIndexByBitrate(int bitrate) {
		// With no renderer every bitrate maps to index 0.
		return mRenderer == null ? 0 : mRenderer.getIndexByBitrate(bitrate);
	}

	@Override
	public void switchBitrateUp() throws Exception {
		if (mRenderer != null) {
			mRenderer.switchBitrateUp();
		}
	}

	@Override
	public void switchBitrateDown() throws Exception {
		if (mRenderer != null) {
			mRenderer.switchBitrateDown();
		}
	}

	@Override
	public void setStartingBitrateIndex(int iBitrateIndex) {
		// This only logs; the index is neither stored nor applied.
		LogManager.error(TAG, "setStartingBitrateIndex not available in software decoding mode");
	}

	@Override
	public void setMaxBitrate(int iBitrate) {
		if (mRenderer != null) {
			mRenderer.setMaxBitrate(iBitrate);
		}
	}

	@Override
	public int getBitratesSwitchesUp() {
		return mRenderer == null ? 0 : mRenderer.getBitratesSwitchesUp();
	}

	@Override
	public int getBitratesSwitchesDown() {
		return mRenderer == null ? 0 : mRenderer.getBitratesSwitchesDown();
	}

	@Override
	public void setManualSwitching(boolean value) {
		if (mRenderer != null) {
			mRenderer.setManualSwithing(value);
		}
	}

	@Override
	public void setNetSessionMode(int iMode) {
		if (mRenderer != null) {
			mRenderer.setNetSessionMode(iMode);
		}
	}

	@Override
	public void setRebufferingMode(int iInMode) {
		if (mRenderer != null) {
			mRenderer.setRebufferingMode(iInMode);
		}
	}

	@Override
	public void setRebufferingSize(int iInRebufferSize) {
		if (mRenderer != null) {
			mRenderer.setRebufferingSize(iInRebufferSize);
		}
	}

	@Override
	public void setVideoBufferSize(int iInSeconds) {
		// The video buffer size in seconds is treated as the rebuffering size, so both setters end
		// in the same renderer call.
		setRebufferingSize(iInSeconds);
	}

	@Override
	public void setDropFrames(boolean pValue) {
		if (mRenderer != null) {
			mRenderer.setDropFrames(pValue);
		}
	}

	@Override
	public void setVideoQuality(int iInQuality) {
		if (mRenderer != null) {
			mRenderer.setVideoQuality(iInQuality);
		}
	}

	@Override
	public void setAvoidAudioOnlyStreams(boolean bInValue) {
		if (mRenderer != null) {
			mRenderer.setAvoidAudioOnlyStreams(bInValue);
		}
	}

	@Override
	public void setUseBufferingWhenStarting(boolean value) {
		if (mRenderer != null) {
			mRenderer.setUseBufferingWhenStarting(value);
		}
	}

	@Override
	public void setHLSStartingAlgorithm(int mode) {
		if (mRenderer != null) {
			mRenderer.setHLSStartingAlgorithm(mode);
		}
	}

	@Override
	public void setAkamaiAlgorithmValue(int iLowerMediaBitrateLimit) {
		if (mRenderer != null) {
			mRenderer.setAkamaiAlgorithmValue(iLowerMediaBitrateLimit);
		}
	}

	@Override
	public void setUseMultiThread(boolean pValue) {
		if (mRenderer != null) {
			mRenderer.setUseMultiThread(pValue);
		}
	}

	@Override
	public void setAdjustTimestamps(boolean pValue) {
		if (mRenderer != null) {
			mRenderer.setAdjustTimestamps(pValue);
		}
	}

	@Override
	public void setDisableDynamicAudioFeature(boolean bDisable) {
		if (mRenderer != null) {
			mRenderer.setDisableDynamicAudioFeature(bDisable);
		}
	}

	@Override
	public void setDropWrongTimestampPacketsMode(int mode) {
		if (mRenderer != null) {
			mRenderer.setDropWrongTimestampPacketsMode(mode);
		}
	}

	@Override
	public void setDefaultAudioConfig(int sample_rate, int channels) {
		if (mRenderer != null) {
			mRenderer.setDefaultAudioConfig(sample_rate, channels);
		}
	}

	@Override
	public void clearRenderBuffer() {
		if (mRenderer != null) {
			mRenderer.clearRenderBuffer();
		}
	}

	@Override
	public void mute() {
		if (mRenderer != null) {
			// MuteHelper acts on the renderer itself; without a renderer, mute does nothing.
			MuteHelper.mute(mRenderer);
		}
	}

	@Override
	public void unmute() {
		if (mRenderer != null) {
			MuteHelper.unmute(mRenderer);
		}
	}

	@Override
	public TrackGroupArray getAvailableAudioTracks() {
		// Audio tracks are not exposed: callers get null, not an empty array.
		return null;
	}

	@Override
	public void switchAudioTrack(int trackType) {
	}

	@Override
	public int getCurrentAudioTrackIndex() {
		// The track index is always 0 on this engine.
		return 0;
	}

	@Override
	public List<QualityLevel> getQualityLevels() {
		// Callers must be ready for this exception, because quality levels are not answered with
		// an empty list.
		throw new UnsupportedOperationException("Not implemented in " + VideoPlayerViewSoftware.class.getSimpleName() + " mode");
	}

	@Override
	public void setQualityLevel(int iQuality) {
		throw new UnsupportedOperationException("Not implemented in " + VideoPlayerViewSoftware.class.getSimpleName() + " mode");
	}

	@Override
	public long toUTC(int pSeconds) {
		// This answers 0 for any input.
		return 0;
	}

	@Override
	public long fromUTC(int pSeconds) {
		// Like toUTC, this answers 0 for any input.
		return 0;
	}

	@Override
	public long getCurrentPositionPeriod() {
		return 0;
	}
}
