package com.akamai.amp.media;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.akamai.amp.media.decoder.TSExtractor;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.hls.BandwidthManager;
import com.akamai.amp.media.hls.HlsClient;
import com.akamai.amp.media.hls.MemoryBufferProcessor;
import com.akamai.amp.media.hls.PlayingSegmentInfo;
import com.akamai.amp.media.hls.PositionResult;
import com.akamai.amp.media.hls.SeekResult;
import com.akamai.amp.media.hls.VariantItem;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.SegmentTimer;
import com.akamai.amp.utils.Utils;
import com.akamai.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * <h3>Video player view for HLS streaming through the device decoders</h3>
 *
 * <p>The HLS client downloads (and decrypts) the segments of the variant chosen by the bitrate
 * selector and hands them, through MemoryBufferProcessor, to a codec helper: MediaCodecHelper from
 * Android 4.1, NativeMediaPlayerHelper below when its library loads. The helper's callbacks become
 * the view's events, position, size, bitrate and errors.</p>
 */
public class VideoPlayerViewHardwareAdvanced extends VideoPlayerView
		implements SurfaceHolder.Callback, MemoryBufferProcessor, IStreamPropertiesChange {

	private static final String TAG = "Android SDK HW Advanced";
	private static final int POLL_INTERVAL_MS = 250;

	// VideoPlayerView's constructor calls initialize() before the field initializers of this class
	// run: the fields assigned in initialize() have no initializer.
	private SurfaceHolder                mVideoSurfaceHolder;
	private Handler                      mHandler;
	private IPlayerCodecHelper           mCodecHelper;
	private BandwidthManager             mBandwidthManager;
	private Object                       mQueueLock;

	private HlsClient                    mHlsClient;
	private BitrateSelector              mBitrateSelector;
	private VariantItem[]                mAvailableBandwidths;
	private SegmentTimer                 mSegmentTimer;

	/** Counts the playback sessions; results posted by an older one are dropped. */
	private volatile int                 mSession = 0;
	/** A session downloads and decodes. */
	private volatile boolean             mActive = false;
	private boolean                      mPendingPlay = false;
	private boolean                      mAudioOnlyStream = false;
	private int                          mStartPosition = -1;

	private volatile boolean             mStarted = false;
	private volatile boolean             mPaused = false;
	private volatile boolean             mPlaybackFinished = false;
	private volatile boolean             mIsSeeking = false;
	private volatile boolean             mRebuffering = false;
	private boolean                      mErrors = false;
	private int                          mRebuffersCount = 0;
	private long                         mRebufferStart = 0;
	private double                       mRebufferingTime = 0.0;

	// Written under mQueueLock by processBuffer (processing thread), seek and the bitrate switch.
	private SeekResult                   mSeekResult = null;
	private String                       mLastQueuedUrl = null;
	private int                          mLastQueuedBitrateIndex = -1;
	/** Segments starting a new timeline (start, seek, discontinuity): url key to position in s. */
	private final HashMap<String, Integer> mTimelineStarts = new HashMap<String, Integer>();

	private volatile String              mCurrentSegmentUrl = "";
	private int                          mPlayingBitrateIndex = -1;
	private long                         mBytesLoaded = 0;

	// Position: the engine's time (ms) since the segment that started the timeline, plus the
	// position of that segment.
	private long                         mPausedPositionMs = 0;
	private long                         mAnchorPositionMs = 0;
	private long                         mAnchorEngineTime = -1;
	private String                       mAnchorUrl = null;
	private int                          mLastReportedPosition = -1;

	private volatile boolean             mIsLiveStream = false;
	private volatile int                 mDuration = 0;
	private int                          mDVRLength = 0;
	private int                          mPositionInDVR = 0;
	private Date                         mPositionAsDate = null;

	private int                          mMaxBitrate = 8000000;
	private int                          mStartingBitrateIndex = -1; // -1: the starting algorithm chooses
	private int                          mHlsStartingAlgorithm = HLS_STARTING_ALGORITHM_APPLE;
	private int                          mAkamaiStartingBitrate = 300000;
	private boolean                      mManualSwitching = false;
	private int                          mSwitchesUp = 0;
	private int                          mSwitchesDown = 0;
	private int                          mNetSessionMode = NETSESSION_MODE_DISABLED;

	/**
	 * <b>Do not call directly this constructor</b>
	 */
	public VideoPlayerViewHardwareAdvanced(Context context, LicenseManager licenseManager) {
		super(context, licenseManager);
	}

	@Override
	protected void initialize(Context context) {
		super.initialize(context);
		mHandler = new Handler(Looper.getMainLooper());
		mQueueLock = new Object();
		mBandwidthManager = new BandwidthManager();
		mVideoSurfaceHolder = getHolder();
		mVideoSurfaceHolder.addCallback(this);
		mCodecHelper = createCodecHelper();
		if (mCodecHelper != null) {
			mCodecHelper.setOnStreamPropertiesChange(this);
			mCodecHelper.initNativeEngine();
			mCodecHelper.initEventCallbacks();
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	/**
	 * MediaCodec from Android 4.1 (API 16); below, the native player when its library loads.
	 */
	private static IPlayerCodecHelper createCodecHelper() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return new MediaCodecHelper();
		}
		NativeMediaPlayerHelper nativeHelper = new NativeMediaPlayerHelper();
		if (nativeHelper.isLibraryLoaded()) {
			return nativeHelper;
		}
		LogManager.error(TAG, "No decoder available: MediaCodec needs Android 4.1 and the native library did not load");
		return null;
	}

	/**
	 * Initiates play back for specified media resource.
	 * @param resource The media resource you want to play.
	 * @param startPosition The position (in seconds) in the stream for which you want to start playing.
	 */
	@Override
	public void play(MediaResource resource, int startPosition) {
		super.play(resource, startPosition);
		mMediaResource = resource;
		playContent(false, startPosition);
	}

	/**
	 * Audio-Only version of play
	 */
	@Override
	public void playAudio(MediaResource resource, int startPosition) {
		super.playAudio(resource, startPosition);
		mMediaResource = resource;
		playContent(true, startPosition);
	}

	private void playContent(boolean isAudio, int startPosition) {
		if (abortPlayback) {
			abortPlayback();
			return;
		}
		if (!shouldAllowPlayback())
			return;

		preparePlayback(isAudio, startPosition);
	}

	/**
	 * Plays mMediaResource: what play() does once the licence allows playback.
	 */
	void preparePlayback(boolean isAudio, int startPosition) {
		stopPlayback();
		Log.d(TAG, "Android SDK " + VERSION + ". Url: " + mMediaResource.getResourceUrl());

		mStartPosition = startPosition;
		mAudioOnlyStream = isAudio;
		mStarted = false;
		mPaused = false;
		mPlaybackFinished = false;
		mIsSeeking = false;
		mRebuffering = false;
		mErrors = false;
		mRebuffersCount = 0;
		mRebufferingTime = 0.0;
		mPlayingBitrateIndex = -1;
		mBytesLoaded = 0;
		mLastReportedPosition = -1;
		mLastReportedBandwidth = 0;
		mLastHttpErrorCode = 0;
		mLastErrorCode = ERROR_SUCCESS;
		mSwitchesUp = 0;
		mSwitchesDown = 0;
		mCurrentSegmentUrl = "";
		mDuration = 0;
		mDVRLength = 0;
		mIsLiveStream = false;
		mPositionInDVR = 0;
		mPositionAsDate = null;
		mAnchorUrl = null;
		mAnchorEngineTime = -1;
		mAnchorPositionMs = 0;
		mAvailableBandwidths = null;
		mBitrateSelector = null;

		if (mCodecHelper == null) {
			mLastErrorCode = ERROR_RESOURCES_ISSUE;
			mErrors = true;
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
			return;
		}

		// onDestroy closed the helper's callbacks
		mCodecHelper.setOnStreamPropertiesChange(this);

		// A listener returning false for event 14 holds the load; resume() starts it later.
		mLoadWasInterruptedByPlugin = !fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED);
		if (!mLoadWasInterruptedByPlugin) {
			requestPlaybackStart();
		}
		mResumingAfterActivityResume = false;
	}

	private void requestPlaybackStart() {
		mBandwidthManager.reset();
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING);
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PLAY_REQUESTED);
		loadServerParameters();

		// Video waits for a surface; surfaceChanged starts a pending play.
		synchronized (this) {
			if (!mAudioOnlyStream && getVideoSurface() == null) {
				mPendingPlay = true;
			} else {
				mPendingPlay = false;
				loadMainPlaylist();
			}
		}
	}

	/**
	 * The surface set with setSurface, else the holder's once it is valid.
	 */
	private Surface getVideoSurface() {
		Surface surface = getSurface();
		if (surface == null && mVideoSurfaceHolder.getSurface() != null && mVideoSurfaceHolder.getSurface().isValid()) {
			surface = mVideoSurfaceHolder.getSurface();
		}
		return surface;
	}

	private void loadMainPlaylist() {
		final int session = ++mSession;
		mActive = true;
		final HlsClient client = new HlsClient(this);
		mHlsClient = client;
		final String url = mMediaResource.getResourceUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final VariantItem[] variants = client.loadMainPlaylist(url);
				post(session, new Runnable() {
					@Override
					public void run() {
						onMainPlaylistLoaded(variants);
					}
				});
			}
		}, "HLS main playlist").start();
	}

	/**
	 * Runs r on the main thread unless the session has ended by then.
	 */
	private void post(final int session, final Runnable r) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (session == mSession && mActive) {
					r.run();
				}
			}
		});
	}

	private void onMainPlaylistLoaded(VariantItem[] variants) {
		if (variants == null) {
			mLastHttpErrorCode = mHlsClient.getLastHttpErrorCode();
			mLastErrorCode = VideoPlayerViewHardware.getErrorCode(mLastHttpErrorCode);
			LogManager.error(TAG, "Failed to load the main playlist. Http error code: " + mLastHttpErrorCode);
			failPlayback();
			return;
		}
		LogManager.log(TAG, "Number of bitrates: " + variants.length);

		int startingRule = mHlsStartingAlgorithm;
		if (mStartingBitrateIndex >= 0 && mStartingBitrateIndex < variants.length) {
			// The selector starts with the first listed variant when the rule is not Akamai's
			Arrays.sort(variants);
			VariantItem first = variants[0];
			variants[0] = variants[mStartingBitrateIndex];
			variants[mStartingBitrateIndex] = first;
			startingRule = HLS_STARTING_ALGORITHM_APPLE;
		}
		// The selector sorts variants by bitrate: its indexes are those of mAvailableBandwidths.
		mBitrateSelector = new BitrateSelector(mHlsClient, variants, mMaxBitrate, startingRule, mAkamaiStartingBitrate);
		mBitrateSelector.setManualBitrateSwitching(mManualSwitching);
		mAvailableBandwidths = variants;

		mCodecHelper.setSurface(mAudioOnlyStream ? null : getVideoSurface());
		if (!mCodecHelper.createStreamingMediaPlayer()) {
			mLastErrorCode = ERROR_RESOURCES_ISSUE;
			failPlayback();
			return;
		}
		mCodecHelper.setPlayingPauseState(!mPaused);

		LogManager.log(TAG, "Playing bitrate: " + mBitrateSelector.getStartingBitrate());
		mHlsClient.start(mBitrateSelector.getStartingBitrate(), -1, -1, mStartPosition, true);

		mSegmentTimer = new SegmentTimer(this);
		mSegmentTimer.start("");
		mHandler.postDelayed(mPoll, POLL_INTERVAL_MS);
	}

	/**
	 * Reports the error (mLastErrorCode) and ends the session.
	 */
	private void failPlayback() {
		mErrors = true;
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
		stopPlayback();
	}

	/**
	 * Ends the session: downloads, decoders, timers.
	 */
	private void stopPlayback() {
		mSession++;
		mActive = false;
		mPendingPlay = false;
		mHandler.removeCallbacks(mPoll);
		if (mSegmentTimer != null) {
			mSegmentTimer.shutdown();
			mSegmentTimer = null;
		}
		if (mHlsClient != null) {
			mHlsClient.stop(true);
		}
		synchronized (mQueueLock) {
			mSeekResult = null;
			mLastQueuedUrl = null;
			mLastQueuedBitrateIndex = -1;
			mTimelineStarts.clear();
		}
		mIsSeeking = false;
		mRebuffering = false;
		if (mCodecHelper != null) {
			mCodecHelper.clearBuffer();
			mCodecHelper.releasePlayer();
		}
	}

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			if (!mActive)
				return;
			updatePosition();
			mHandler.postDelayed(this, POLL_INTERVAL_MS);
		}
	};

	/**
	 * @return the url key of the segment being played (the last known one between segments)
	 */
	private String updateCurrentSegment() {
		PlayingSegmentInfo info = new PlayingSegmentInfo();
		if (mCodecHelper.getCurrentPosition(info) == 0 && info.path != null) {
			mCurrentSegmentUrl = info.path;
		}
		return mCurrentSegmentUrl;
	}

	/**
	 * Started and neither paused, seeking nor finished: the position moves with the decoders
	 * (which may wait for data).
	 */
	private boolean isAdvancing() {
		return mStarted && !mPaused && !mPlaybackFinished && !mIsSeeking;
	}

	private void updatePosition() {
		updateCurrentSegment();
		if (!mHlsClient.isPlaylistLoaded())
			return;

		mIsLiveStream = mHlsClient.isLive();
		if (mIsLiveStream) {
			mDuration = 0;
			mDVRLength = mHlsClient.getDVRLength();
			PositionResult result = mHlsClient.getPosition(mCurrentSegmentUrl, 0);
			// Position events for live fire when the DVR position or the date, to the second, changes
			if (result != null && isAdvancing() && (result.getPositionInDVR() != mPositionInDVR
					|| !Utils.equalDatesSecondLevel(result.getPositionAsDate(), mPositionAsDate))) {
				mPositionInDVR = result.getPositionInDVR();
				mPositionAsDate = result.getPositionAsDate();
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
			}
		} else {
			mDuration = mHlsClient.getDuration();
			mDVRLength = 0;
			int position = getCurrentStreamPosition();
			if (isAdvancing() && position != mLastReportedPosition) {
				mLastReportedPosition = position;
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
			}
		}
	}

	// MemoryBufferProcessor: called on the segment processing thread

	@Override
	public boolean processBuffer(final String url, final byte[] data, int bitrate, boolean lastSegment, boolean forceFormatChange,
								 int segmentPosition, int segmentOffset, boolean segmentAfterSeek) {
		final int session = mSession;
		final HlsClient client = mHlsClient;
		final int bandwidth;
		boolean queued;
		synchronized (mQueueLock) {
			// Threads of a stopped session or of the variant left by a bitrate switch end here.
			if (!mActive || client == null || !client.isCurrentProcessingThread(Thread.currentThread()))
				return false;
			bandwidth = client.getClientBandwidth();

			if (mSeekResult != null) {
				// Segments downloaded before the seek are dropped until its target arrives.
				if (!url.equalsIgnoreCase(mSeekResult.SegmentUrl))
					return true;
				final int offset = mSeekResult.Offset;
				mSeekResult = null;
				segmentAfterSeek = true;
				post(session, new Runnable() {
					@Override
					public void run() {
						onSeekCompleted(offset);
					}
				});
			}

			boolean discontinuity = forceFormatChange || segmentAfterSeek;
			queued = isValidSegment(data) && mCodecHelper.enqueueBuffer(url, data, discontinuity,
					bitrate != mLastQueuedBitrateIndex, bitrate, lastSegment, segmentPosition, segmentOffset);
			if (queued) {
				mLastQueuedUrl = url;
				mLastQueuedBitrateIndex = bitrate;
				if (discontinuity)
					mTimelineStarts.put(url, segmentPosition);
			}
		}

		final boolean valid = queued;
		post(session, new Runnable() {
			@Override
			public void run() {
				onSegmentProcessed(url, data, valid, bandwidth);
			}
		});
		return true;
	}

	/**
	 * @return true for an MPEG-TS segment declaring an audio or video track, or raw AAC
	 */
	private static boolean isValidSegment(byte[] data) {
		try {
			TSExtractor extractor = new TSExtractor();
			extractor.setDataSource(data);
			return extractor.hasAudioTrack() || extractor.hasVideoTrack();
		} catch (RuntimeException e) {
			return false;
		}
	}

	private void onSegmentProcessed(String url, byte[] data, boolean valid, int bandwidth) {
		fireExtendedEvent(1, url, data);
		if (!valid) {
			LogManager.error(TAG, "Invalid segment: " + url);
			mErrors = true;
			mLastErrorCode = ERROR_TS_SEGMENT_INVALID;
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
			return;
		}
		mBytesLoaded += data.length;

		mBandwidthManager.addMeasurement(bandwidth);
		mLastReportedBandwidth = mBandwidthManager.getEstimatedBandwidth();
		fireExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE, mLastReportedBandwidth, getIndexByBitrate(mLastReportedBandwidth));
		LogManager.log(TAG, "Client Bandwidth: " + mLastReportedBandwidth + " bps");

		if (!mIsSeeking && mBitrateSelector.isBitrateSwitchNeeded(mCurrentSegmentUrl, mLastReportedBandwidth)) {
			applyBitrateSwitch();
		}
	}

	/**
	 * Switches to the bitrate the selector has pending: the new variant is downloaded from the
	 * segment after the last one queued, which still play.
	 */
	private void applyBitrateSwitch() {
		synchronized (mQueueLock) {
			if (!mActive || mSeekResult != null || mLastQueuedUrl == null || mPlaybackFinished) {
				mBitrateSelector.cancelBitrateSwitch();
				return;
			}
			int before = mBitrateSelector.getCurrentBitrate();
			mBitrateSelector.doSwitchBitrate(mLastQueuedUrl, -1);
			int after = mBitrateSelector.getCurrentBitrate();
			if (after > before)
				mSwitchesUp++;
			else if (after < before)
				mSwitchesDown++;
			if (after != before)
				LogManager.log(TAG, "Switching bitrate: " + mAvailableBandwidths[after].getBitrate());
		}
	}

	@Override
	public void setLastErrorCode(final int errorCode, final int lastHTTPErrorCode) {
		post(mSession, new Runnable() {
			@Override
			public void run() {
				mLastHttpErrorCode = lastHTTPErrorCode;
				mLastErrorCode = errorCode != 0 ? errorCode : VideoPlayerViewHardware.getErrorCode(lastHTTPErrorCode);
				LogManager.error(TAG, "Playback error: " + mLastErrorCode + ". Http error code: " + mLastHttpErrorCode);
				failPlayback();
			}
		});
	}

	@Override
	public int getBuffersInQueue() {
		return mCodecHelper.getBufferInQueue();
	}

	@Override
	public boolean forceBufferProcessing() {
		synchronized (mQueueLock) {
			return mSeekResult != null;
		}
	}

	@Override
	public int getNetsessionMode() {
		return mNetSessionMode;
	}

	/**
	 * The index of the variant being downloaded, passed on with each segment.
	 */
	@Override
	public int getBandwidth() {
		BitrateSelector selector = mBitrateSelector;
		return selector != null ? selector.getCurrentBitrate() : 0;
	}

	// IStreamPropertiesChange: called on the decoder threads

	@Override
	public void onVideoPropertiesChange(final int width, final int height, int fps, final int bitrateIndex) {
		post(mSession, new Runnable() {
			@Override
			public void run() {
				if (width > 0 && height > 0 && (width != mVideoWidth || height != mVideoHeight)) {
					mVideoWidth = width;
					mVideoHeight = height;
					mVideoSurfaceHolder.setFixedSize(width, height);
					requestLayout();
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE);
				}
				setPlaybackStarted();
				if (bitrateIndex >= 0 && bitrateIndex != mPlayingBitrateIndex) {
					boolean switched = mPlayingBitrateIndex >= 0;
					mPlayingBitrateIndex = bitrateIndex;
					if (switched)
						fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
				}
			}
		});
	}

	@Override
	public void onAudioPropertiesChange(int channels, int sampleRate, int bitrate) {
		LogManager.log(TAG, "Audio: " + channels + " channels, " + sampleRate + " Hz");
	}

	@Override
	public void onStartBuffering() {
		post(mSession, new Runnable() {
			@Override
			public void run() {
				if (mStarted && !mIsSeeking && !mPlaybackFinished && !mRebuffering) {
					mRebuffering = true;
					mRebuffersCount++;
					mRebufferStart = System.currentTimeMillis();
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
				}
			}
		});
	}

	@Override
	public void onEndBuffering() {
		post(mSession, new Runnable() {
			@Override
			public void run() {
				if (!mStarted) {
					setPlaybackStarted();
				} else if (mRebuffering) {
					mRebuffering = false;
					mRebufferingTime += (System.currentTimeMillis() - mRebufferStart) / 1000;
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
				}
			}
		});
	}

	@Override
	public void onPlaybackFinished() {
		post(mSession, new Runnable() {
			@Override
			public void run() {
				if (!mPlaybackFinished) {
					LogManager.log(TAG, "Playback finished");
					mPlaybackFinished = true;
					mRebuffering = false;
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
				}
			}
		});
	}

	@Override
	public void onError() {
		post(mSession, new Runnable() {
			@Override
			public void run() {
				LogManager.error(TAG, "Decoder error");
				mLastErrorCode = ERROR_RESOURCES_ISSUE;
				failPlayback();
			}
		});
	}

	/**
	 * The decoders got their first data: events 3 and 8.
	 */
	private void setPlaybackStarted() {
		if (mStarted)
			return;
		mStarted = true;
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED);
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
	}

	private void onSeekCompleted(int offset) {
		LogManager.log(TAG, "Seek completed: " + offset);
		mIsSeeking = false;
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
		fireExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, offset, 0);
	}

	// Playback control

	@Override
	public void stop() {
		LogManager.log(TAG, "stop");
		stopPlayback();
		super.stop();
		if (mDebuggingActive) {
			postDebugData();
		}
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STOP_PLAYING);
	}

	@Override
	public void pause() {
		LogManager.log(TAG, "pause");
		if (mActive && !mPaused && !mPlaybackFinished) {
			mPausedPositionMs = getCurrentStreamPositionMS();
			mPaused = true;
			mCodecHelper.setPlayingPauseState(false);
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED);
		}
	}

	@Override
	public void resume() {
		// Resuming first completes a load that a listener held back in preparePlayback.
		if (mLoadWasInterruptedByPlugin) {
			LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
			mLoadWasInterruptedByPlugin = false;
			requestPlaybackStart();
			return;
		}
		LogManager.log(TAG, "resume");
		if (mActive && mPaused) {
			mPaused = false;
			mCodecHelper.setPlayingPauseState(true);
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED);
		}
	}

	@Override
	public void onDestroy() {
		stopPlayback();
		if (mCodecHelper != null) {
			mCodecHelper.shutdownNativeMediaEngine();
			mCodecHelper.close();
		}
		super.onDestroy();
	}

	/**
	 * Performs seek to the given position
	 * @param newPositionInSeconds - Seek time in seconds: for live, 0 to the DVR length
	 */
	@Override
	public void seek(int newPositionInSeconds) {
		LogManager.log(TAG, "seek: " + newPositionInSeconds);
		if (!mActive || mHlsClient == null || !mHlsClient.isPlaylistLoaded()) {
			LogManager.log(TAG, "seek: nothing is playing");
			return;
		}
		if (mPlaybackFinished) {
			LogManager.log(TAG, "Video is finished, seek aborted");
			return;
		}
		int position = newPositionInSeconds;
		// Seeking exactly to the end is pulled back one second
		if (!isLive() && position == getStreamDuration())
			position -= 1;

		synchronized (mQueueLock) {
			SeekResult result = mHlsClient.seekTo(position);
			if (result == null) {
				LogManager.error(TAG, "Invalid seek position: " + newPositionInSeconds);
				return;
			}
			mSeekResult = result;
			mCodecHelper.clearBuffer();
			mLastQueuedUrl = null;
			mTimelineStarts.clear();
			mAnchorUrl = null;
			mAnchorEngineTime = -1;
			mAnchorPositionMs = result.Offset * 1000L;
		}
		mIsSeeking = true;
		mRebuffering = false;
		mCodecHelper.setPlayingPauseState(!mPaused);
		fireEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_STARTED);
	}

	/**
	 * Seeks to current live DVR position.
	 */
	@Override
	public void seekToLive() {
		if (isLive())
			seek((int) getDVRLength());
	}

	// Bitrates

	@Override
	public void setBitrateToPlay(int bitrateIndex) throws Exception {
		LogManager.log(TAG, "setBitrateToPlay: " + bitrateIndex);
		if (mBitrateSelector == null || bitrateIndex < 0 || bitrateIndex >= mAvailableBandwidths.length)
			return;
		if (mIsSeeking || bitrateIndex == mBitrateSelector.getCurrentBitrate()
				|| mAvailableBandwidths[bitrateIndex].getBitrate() > mMaxBitrate) {
			LogManager.log(TAG, "Bitrate switching not allowed. Bitrate: " + mAvailableBandwidths[bitrateIndex].getBitrate() + ", Max: " + mMaxBitrate);
			return;
		}
		mBitrateSelector.setBitrateToPlay(bitrateIndex);
		applyBitrateSwitch();
	}

	@Override
	public void switchBitrateUp() throws Exception {
		if (mBitrateSelector == null || mIsSeeking)
			return;
		mBitrateSelector.switchBitrateUp();
		applyBitrateSwitch();
	}

	@Override
	public void switchBitrateDown() throws Exception {
		if (mBitrateSelector == null || mIsSeeking)
			return;
		mBitrateSelector.switchBitrateDown();
		applyBitrateSwitch();
	}

	/**
	 * Use this method to limit the maximum bitrate allowed for playback.
	 * @param iMaxBitrate maximum bitrate allowed
	 */
	@Override
	public void setMaxBitrate(int iMaxBitrate) {
		mMaxBitrate = iMaxBitrate;
		if (mBitrateSelector != null)
			mBitrateSelector.setMaxBitrate(iMaxBitrate);
	}

	/**
	 * Select the stream to start playing after playback Url is loaded.
	 * @param iIndex bitrate index based on getBitrateByIndex function. Use -1 for the starting algorithm.
	 */
	@Override
	public void setStartingBitrateIndex(int iIndex) {
		mStartingBitrateIndex = iIndex;
	}

	@Override
	public void setHLSStartingAlgorithm(int iInValue) {
		mHlsStartingAlgorithm = iInValue;
	}

	@Override
	public void setAkamaiAlgorithmValue(int value) {
		// Negative values are ignored.
		if (value >= 0)
			mAkamaiStartingBitrate = value;
	}

	/**
	 * true: bitrates change only on request (setBitrateToPlay, switchBitrateUp/Down); false: they
	 * also follow the measured bandwidth.
	 */
	@Override
	public void setManualSwitching(boolean value) {
		mManualSwitching = value;
		if (mBitrateSelector != null)
			mBitrateSelector.setManualBitrateSwitching(value);
	}

	@Override
	public int getBitratesCount() {
		return mAvailableBandwidths != null ? mAvailableBandwidths.length : 0;
	}

	@Override
	public int getBitrateByIndex(int index) {
		return mAvailableBandwidths != null ? mAvailableBandwidths[index].getBitrate() : 0;
	}

	/**
	 * @return the highest index whose bitrate is at or below the argument, 0 below the lowest
	 */
	@Override
	public int getIndexByBitrate(int bitrate) {
		int index = 0;
		if (mAvailableBandwidths != null) {
			for (int i = 0; i < mAvailableBandwidths.length; i++) {
				if (bitrate >= mAvailableBandwidths[i].getBitrate())
					index = i;
			}
		}
		return index;
	}

	/**
	 * @return the bitrate selected (during a switch, the new one), 0 before the playlist is loaded
	 */
	@Override
	public long getCurrentBitrate() {
		BitrateSelector selector = mBitrateSelector;
		if (selector != null && selector.getCurrentBitrate() >= 0)
			return mAvailableBandwidths[selector.getCurrentBitrate()].getBitrate();
		return 0;
	}

	@Override
	public int getBitratesSwitchesUp() {
		return mSwitchesUp;
	}

	@Override
	public int getBitratesSwitchesDown() {
		return mSwitchesDown;
	}

	@Override
	public String getStreamsInfo() {
		String res = "";
		if (mAvailableBandwidths != null) {
			for (int i = 0; i < mAvailableBandwidths.length; i++) {
				res += "Bandwidth: " + mAvailableBandwidths[i].getBitrate() + " bps; ";
			}
		}
		return res;
	}

	// State

	@Override
	public boolean isPlaying() {
		return mActive && mStarted && !mPaused && !mPlaybackFinished && !mIsSeeking && !mRebuffering;
	}

	@Override
	public boolean isPaused() {
		return mActive && mPaused && !mPlaybackFinished;
	}

	@Override
	public boolean isError() {
		return mErrors;
	}

	@Override
	public boolean isFinished() {
		return mPlaybackFinished;
	}

	@Override
	public boolean isSeeking() {
		return mIsSeeking;
	}

	@Override
	public boolean isAudioOnly() {
		return mAudioOnlyStream;
	}

	@Override
	public boolean isLive() {
		return mIsLiveStream;
	}

	@Override
	public int getStreamDuration() {
		return mDuration;
	}

	@Override
	public long getDVRLength() {
		return mDVRLength;
	}

	@Override
	public int getPositionInDVR() {
		return mPositionInDVR;
	}

	@Override
	public Date getCurrentStreamPositionAsDate() {
		return mPositionAsDate;
	}

	@Override
	public String getCurrentSegmentUrl() {
		return mCurrentSegmentUrl;
	}

	/**
	 * Returns the current playback position in seconds (live: the position in the DVR window).
	 */
	@Override
	public int getCurrentStreamPosition() {
		if (mIsLiveStream)
			return mPositionInDVR;
		return (int) (getCurrentStreamPositionMS() / 1000);
	}

	@Override
	public long getCurrentStreamPositionMS() {
		if (mIsLiveStream)
			return mPositionInDVR * 1000L;
		if (mPlaybackFinished)
			return mDuration * 1000L;
		if (mCodecHelper == null || !mActive || mIsSeeking)
			return mAnchorPositionMs;
		// The engine's clock may still creep while paused
		if (mPaused)
			return mPausedPositionMs;

		long engineTime = mCodecHelper.getTimePosition();
		String current = updateCurrentSegment();
		synchronized (mQueueLock) {
			// The engine's clock restarts with the first segment of a timeline (start, seek,
			// discontinuity): the position is counted from that segment's position.
			Integer start = mTimelineStarts.get(current);
			if (start != null && !current.equals(mAnchorUrl) && engineTime > 0) {
				mTimelineStarts.remove(current);
				mAnchorUrl = current;
				mAnchorPositionMs = start * 1000L;
				mAnchorEngineTime = engineTime;
			}
		}
		if (mAnchorEngineTime < 0)
			return mAnchorPositionMs;
		return mAnchorPositionMs + Math.max(0, engineTime - mAnchorEngineTime);
	}

	@Override
	public long getBytesLoaded() {
		return mBytesLoaded;
	}

	@Override
	public int getRebuffers() {
		return mRebuffersCount;
	}

	@Override
	public double getRebufferingTime() {
		return mRebufferingTime;
	}

	@Override
	public int getBufferingPercentage() {
		return 0;
	}

	@Override
	public void setNetSessionMode(int mode) {
		mNetSessionMode = mode;
	}

	// Audio

	@Override
	public void mute() {
		if (mCodecHelper != null)
			mCodecHelper.mute();
	}

	@Override
	public void unmute() {
		if (mCodecHelper != null)
			mCodecHelper.unmute();
	}

	@Override
	public void setVolume(float volume) {
		if (mCodecHelper != null)
			mCodecHelper.setVolume(volume);
	}

	@Override
	public TrackGroupArray getAvailableAudioTracks() {
		// Not Implemented for Hardware Advanced Mode
		return null;
	}

	@Override
	public void switchAudioTrack(int trackIndex) {
		// Not Implemented for Hardware Advanced mode
	}

	@Override
	public int getCurrentAudioTrackIndex() {
		// Not Implemented for Hardware Advanced mode
		return 0;
	}

	// Layout

	/**
	 * Changes an object state for specified fullscreen mode
	 */
	@Override
	public void setFullScreenMode(int mode) {
		Log.i(TAG, "Calling setFullScreen: " + mode);
		mFullscreenMode = mode;

		// Mode 1 sizes the view to the video; every other mode fills the parent. onMeasure then
		// letterboxes in mode 2.
		ViewGroup.LayoutParams layoutParam = getLayoutParams();
		if (layoutParam != null) {
			if (mode == FULLSCREEN_MODE_NONE) {
				layoutParam.width = mVideoWidth;
				layoutParam.height = mVideoHeight;
			} else {
				layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			setLayoutParams(layoutParam);
		}
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE);
	}

	@Override
	public void setFullScreen(boolean fullscreen) {
		if (fullscreen)
			setFullScreenMode(FULLSCREEN_MODE_TOTAL);
		else
			setFullScreenMode(FULLSCREEN_MODE_NONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

		if (mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO) {
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				// Keeps the aspect ratio of the video
				if (mVideoWidth * height > mVideoHeight * width)
					height = mVideoHeight * width / mVideoWidth;
				else if (mVideoWidth * height < mVideoHeight * width)
					width = mVideoWidth * height / mVideoHeight;
			}
		} else if (mFullscreenMode == FULLSCREEN_MODE_NONE) {
			width = mVideoWidth;
			height = mVideoHeight;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDetachedFromWindow() {
		LogManager.log(TAG, "View Detached");
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	// SurfaceHolder.Callback

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogManager.log(TAG, "Surface created");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogManager.log(TAG, "Surface Change! Width: " + width + ", Height: " + height);
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE);
		synchronized (this) {
			// A play that was waiting for the surface starts here.
			if (mPendingPlay) {
				mPendingPlay = false;
				loadMainPlaylist();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogManager.log(TAG, "Surface destroyed");
		// Audio goes on playing when the app is minimized; video stops with its surface.
		if (mActive && !mAudioOnlyStream) {
			stop();
		}
	}

	// Not available in this mode

	@Override
	public void setVideoBufferSize(int amountOfBuffersInQueue) {
		Log.e(TAG, "The Buffer size is not modifiable for Hardware Advanced mode");
	}

	@Override
	public List<QualityLevel> getQualityLevels() {
		throw new UnsupportedOperationException("Not implemented in " + VideoPlayerViewHardwareAdvanced.class.getSimpleName() + " mode");
	}

	@Override
	public void setQualityLevel(int index) {
		throw new UnsupportedOperationException("Not implemented in " + VideoPlayerViewHardwareAdvanced.class.getSimpleName() + " mode");
	}

	@Override
	public long toUTC(int relativeTime) {
		return 0;
	}

	@Override
	public long fromUTC(int absoluteTime) {
		return 0;
	}

	@Override
	public long getCurrentPositionPeriod() {
		return 0;
	}
}
