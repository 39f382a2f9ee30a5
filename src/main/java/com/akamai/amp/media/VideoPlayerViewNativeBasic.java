/*
 * Plays one media URL through the platform MediaPlayer on this view's surface and turns the
 * player's callbacks into the events fired by the base class. A play call clears the per-load
 * state and lets listeners hold the load. It then posts a task that sets the data source and
 * prepares asynchronously; for video, the task waits for surfaceChanged if the surface has no size
 * yet. onPrepared starts playback, while a 500 ms handler poll reports position changes and
 * decides when a seek or rebuffer has ended by watching the position move. Rebuffer counts,
 * buffering percentage and error codes live in fields read by the getters, and several interface
 * methods are empty or return fixed values here.
 */
package com.akamai.amp.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.hls.VariantItem;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.akamai.exoplayer2.source.TrackGroupArray;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Implements the basic media player on top of the Android MediaPlayer.
 */
public class VideoPlayerViewNativeBasic extends VideoPlayerView implements
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnSeekCompleteListener, IMuteable
{
	// Handler message used to poll the playback progress
	private static final int MSG_PROGRESS = 1;

	/**
	 * Holder of this view's surface; video is drawn into it unless the load is audio-only, and its
	 * fixed size follows the video size or the measured size.
	 */
	private SurfaceHolder mVideoSurfaceHolder;
	/**
	 * Surface size from the last surfaceChanged; while either value is 0, a video load is deferred
	 * until the surface reports a size.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Display size read once in initialize and only logged.
	 */
	private int mMaxScreenWidth = 0;
	private int mMaxScreenHeight = 0;

	// Required to play the video when view size is changed
	private boolean mPendingPlay = false;
	/**
	 * Set when onVideoSizeChanged reports non-zero dimensions; reset on each load and only logged
	 * in onPrepared.
	 */
	private boolean mIsVideoSizeKnown = false;

	private boolean mIsLiveStream = false;
	// Connection related
	private int mCurrentBitrateIndex = 0;
	// Current content bandwidth to play
	private VariantItem[] mAvailableBandwidths;
	// Buffering progress > How many data are buffered up to now
	private int mCurrentBufferingProgress = 0;
	private static final String TAG = "AMP Native Basic View";
	// To control the MediaPlayer Events
	private boolean mQuit = false;

	// Player state data
	private int mDuration = 0;		// Total stream duration in seconds
	private int mDVRLength = 0;	// Total DVR length in seconds ro 0 if there's no DVR
	/**
	 * True from prepareAsync, a buffering start or a seek until the progress poll sees the
	 * position move.
	 */
	private boolean mRebuffering = false;
	/**
	 * Counts buffering starts that arrive after playback was reported as started; reset on each
	 * load.
	 */
	private int mRebuffersCount;
	/**
	 * Grows in whole seconds, because the elapsed milliseconds are divided as longs before
	 * widening: 2500 ms adds 2.0.
	 */
	private double mRebufferingTime = 0;// Total time in rebuffering
	/**
	 * Moment the current rebuffer or seek began; the poll measures the rebuffering time from it.
	 */
	private Date mLastRebufferEvent;
	/**
	 * Set by seek and cleared by onSeekComplete or the poll; while it is set, pause is ignored.
	 */
	private boolean mIsSeeking = false;
	// Position seen when seeking or rebuffering started, -1 if not tracked
	private int mLastSeekingPos;
	// Last position reported through the progress event
	private int mLastReportedPosition;
	// Is seeking not consider switching
	private boolean mIsSwitchingBitrate = false;	// To track when switching is undergoing
	// To track the current position from a live stream with DVR
	private int mPositionInDVR = 0;
	private Date mPositionAsDate = null;
	// How the data loaded is reported in this mode
	private long mBytesDownloaded = 0;
	// To check if the playback is finished or not
	private boolean mPlaybackFinished = false;
	// Start position in seconds requested on play
	private int mStartPosition = -1;
	// To check if there were errors (like 404 or other errors)
	private boolean mErrors = false;
	// Returns True for native audio only streams
	private boolean mAudioOnlyStream = false;
	private int mNetSessionMode = 0;
	
	/**
	 * Whether the playback started event was already fired.
	 */
	private boolean mPlaybackStartedEventSend = false;

	/**
	 * The session mode is ignored by this player.
	 */
	@Override
	public void setNetSessionMode(int iNetSessionMode)
	{
	}

	/*
	 * The native media driver (HW driver)
	 */
	private MediaPlayer mMediaPlayer;

	public VideoPlayerViewNativeBasic(Context context,LicenseManager lManager)
	{
		super(context, lManager);
	}

	@Override
	protected void initialize(Context context)
	{
		super.initialize(context);

		// surfaceChanged on this callback is what releases a deferred video load.
		mVideoSurfaceHolder = getHolder();
		mVideoSurfaceHolder.addCallback(this);
		mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		WindowManager wndManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		if (wndManager != null)
		{
			Display dspMain = wndManager.getDefaultDisplay();
			if (dspMain != null)
			{
				// Raw display size, used only for the log below.
				mMaxScreenWidth = dspMain.getWidth();
				mMaxScreenHeight = dspMain.getHeight();
				@SuppressWarnings("deprecation")
				DisplayMetrics metrics = new DisplayMetrics();
				dspMain.getMetrics(metrics);
			}
			LogManager.log(TAG,
					"Display dimensions " + mMaxScreenWidth + "x"
							+ mMaxScreenHeight);
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		// Creates the player up front, so a later load only has to reset it.
		initializeMediaPlayer();
	}

	private void initializeMediaPlayer()
	{
		// This view is registered as every listener, so all player callbacks in this class run on
		// it.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		mMediaPlayer.setScreenOnWhilePlaying(true);
		this.setKeepScreenOn(true);
		// Called after mMediaPlayer is assigned, with this view as the muteable target.
		MuteHelper.setCurrentMuteState(this);
	}

	@Override
	public void play(MediaResource mrMedia,int iStartTimeSeconds)
	{
		// The base call runs first; the start offset is kept for startVideoPlayback, which seeks
		// there only when it is above 0.
		super.play(mrMedia,iStartTimeSeconds);

		mStartPosition = iStartTimeSeconds;
		playUrlInternal(mrMedia.getResourceUrl(),false);
	}
	
	@Override
	public void playAudio(MediaResource mrMedia,int seconds)
	{
		// Same path as play, but the load is flagged audio-only, so it skips the surface-size wait
		// and binds no display.
		super.playAudio(mrMedia, seconds);
		
		mStartPosition = seconds;
		playUrlInternal(mrMedia.getResourceUrl(),true);
	}

	private void playUrlInternal(String sInUrl,boolean bIsAudioOnly)
	{
		// A pending abort wins over the load; after that, shouldAllowPlayback decides whether the
		// load may start.
		if (abortPlayback)
		{
			abortPlayback();
			return;
		}
		if (!shouldAllowPlayback())
		{
			return;
		}
		startPlayback(sInUrl, bIsAudioOnly);
	}

	private void startPlayback(String sInUrl,boolean bIsAudioOnly)
	{
		Log.d(TAG, "Android SDK 9.0.5. Url: " + sInUrl);
		Log.d(TAG, "Using Native Basic Decoding Module");

		if (!Utils.isAndroid31_orAbove() && sInUrl.contains(".m3u8"))
		{
			mMediaResource.setRedirectedUrl(mMediaResource.getResourceUrl().replace(
					"http://", "httplive://"));
		}

		// Clears every per-load statistic and flag so that counters, errors and the started event
		// of a previous stream do not carry over; the -1 values mean nothing seen yet.
		mIsVideoSizeKnown = false;
		mCurrentBufferingProgress = 0;
		mRebuffering = false;
		mRebuffersCount = 0;
		mRebufferingTime = 0;
		mErrors = false;
		mLastErrorCode = ERROR_SUCCESS;
		mIsSeeking = false;
		mIsSwitchingBitrate = false;

		mBytesDownloaded = 0;
		mPlaybackFinished = false;

		mLastReportedBandwidth = 0;
		mLastReportedPosition = -1;
		mPlaybackStartedEventSend = false;
		mLastHttpErrorCode = 0;
		mLastSeekingPos = -1;

		mAudioOnlyStream = bIsAudioOnly; 

		// Plugins may interrupt the load request
		mLoadWasInterruptedByPlugin = ! fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED);
		
		// A listener returning false from the load-requested event holds the load; resume later
		// calls requestPlaybackStart to continue it.
		if (!mLoadWasInterruptedByPlugin)
		{
			requestPlaybackStart();
		}
		
		mResumingAfterActivityResume = false;		
	}
	
	private void requestPlaybackStart()
	{
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING);
		
		loadServerParameters();
		
		// After stop the player is null and is rebuilt here; otherwise reset returns it to the
		// idle state so that setDataSource can be called again.
		if (mMediaPlayer == null)
		{
			initializeMediaPlayer();
		} else
		{
			mMediaPlayer.reset();
		}

		// Shares the lock with surfaceChanged so the pending flag is read and cleared
		// consistently. Video waits for a surface size; an audio-only load, or a sized surface,
		// posts the task after 50 ms.
		synchronized (this)
		{
			if (!mAudioOnlyStream && (mWidth == 0 || mHeight == 0))
			{
				mPendingPlay = true;
			}
			else
			{
				mPendingPlay = false;
				mPlayHandler.postDelayed(mPlayTask, 50);
			}
		}		
	}

	/**
	 * Progress poll. While playing, it fires a position update whenever the whole-second position
	 * changes, and it ends a seek or rebuffer once the position differs from the first one seen.
	 * It reschedules itself every 500 ms unless the player is null, which stops the loop until
	 * mPlayTask sends a new message.
	 */
	private Handler mPlayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				if (mMediaPlayer == null)
					break;
				if (isPlaying())
				{
					if (mLastReportedPosition != getCurrentStreamPosition())
					{
						mLastReportedPosition = getCurrentStreamPosition();
						fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
						LogManager.log(TAG, "Duration: "
								+ mMediaPlayer.getDuration());
					}
					// Example: after seek(30), one tick records 30; a later tick that reads 31
					// adds the elapsed time, clears the flags and fires END_REBUFFERING, or
					// STARTED if playback was not yet reported.
					if (mIsSeeking || mRebuffering)
					{
						if (mLastSeekingPos == -1)
						{
							mLastSeekingPos = getCurrentStreamPosition();
						}
						else
						{
							if (mLastSeekingPos != getCurrentStreamPosition())
							{
								if (mLastRebufferEvent != null)
								{
									Date stopEvent = new Date();
									double rebufferingSeconds = (stopEvent
											.getTime() - mLastRebufferEvent
											.getTime()) / 1000;
									mRebufferingTime += rebufferingSeconds;
								}
								mRebuffering = false;
								// The first movement after prepareAsync counts as the start of
								// playback, not as the end of a rebuffer.
								if(mPlaybackStartedEventSend)
								{
									fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
								}
								else
								{
									setPlaybackAsStarted();
								}
								mIsSeeking = false;
								// Reset this timer
								mLastSeekingPos = -1;
							}
						}
						LogManager.log(TAG, "Out of rebuffering. Is this ok?");
					}
				}
				sendMessageDelayed(obtainMessage(MSG_PROGRESS), 500);
				break;
			}
		}
	};

	/**
	 * Sets the data source, binds the surface for video or no display for audio, prepares
	 * asynchronously and starts the poll; onPrepared continues from there. It does nothing once
	 * the view has been detached.
	 */
	private Runnable mPlayTask = new Runnable()
	{
		public void run()
		{
			if (mQuit)
			{
				return;
			}

			if (mMediaPlayer == null)
			{
				LogManager.error(TAG, "mPlayTask.run() found a NULL mMediaPlayer.");
				return;
			}
						
			try
			{
				mMediaPlayer.setDataSource(mMediaResource != null?mMediaResource.getResourceUrl():"");
				
				if (!mAudioOnlyStream)
				{
					mMediaPlayer.setDisplay(mVideoSurfaceHolder);
				}
				else
				{
					mMediaPlayer.setDisplay(null);
				}
				mMediaPlayer.setScreenOnWhilePlaying(true);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				mMediaPlayer.prepareAsync();
				// The wait for preparation counts as buffering, so the poll can report the start
				// once the position advances.
				mRebuffering = true;
				Message msg = mPlayHandler.obtainMessage(MSG_PROGRESS);
				mPlayHandler.sendMessage(msg);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				// Each failure goes through onError as MEDIA_ERROR_UNKNOWN with an extra:
				// MALFORMED and 0 map to ERROR_FORMAT_UNKNOWN, and IO maps to
				// ERROR_NETWORK_UNAVAILABLE.
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			}
		}
	};

	@Override
	public void stop()
	{
		LogManager.log(TAG, "stop");

		if (mMediaPlayer != null)
		{
			try
			{
				// The player is nulled and STOP_PLAYING fires even if stop or release throws; the
				// next load rebuilds the player. No event fires when there was no player.
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				mMediaPlayer = null;
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STOP_PLAYING); // Fire the event
			}
		}
		
		if (mDebuggingActive)
		{
			postDebugData();
		}
	}

	@Override
	public void pause()
	{
		LogManager.log(TAG, "Calling pause");

		// Ignored when not playing, seeking or switching, so no pause event fires in those cases.
		if (mMediaPlayer != null && isPlaying() && !mIsSeeking
				&& !mIsSwitchingBitrate)
		{
			mMediaPlayer.pause();
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED); // Fire the event
		}
	}

	@Override
	public void switchBitrateUp() throws Exception
	{
		// Need for Implementation when a valid list of bitrates are available
	}

	@Override
	public void switchBitrateDown() throws Exception
	{
		// Need for Implementation when a valid list of bitrates are available

	}

	@Override
	public void setMaxBitrate(int iMaxBitrate)
	{
		// Need for Implementation when a valid list of bitrates are available
	}

	@Override
	public void setBitrateToPlay(int bitrateIndex) throws Exception
	{
	}

	@Override
	public void setStartingBitrateIndex(int iIndex)
	{
		// Need for Implementation when a valid list of bitrates are available
	}

	@Override
	public int getBitratesCount()
	{
		if (mAvailableBandwidths != null)
		{
			return mAvailableBandwidths.length;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int getBitrateByIndex(int iIndex)
	{
		// iIndex must lie between 0 and getBitratesCount() - 1, since the array is indexed
		// directly.
		if (mAvailableBandwidths != null)
		{
			VariantItem item = mAvailableBandwidths[iIndex];
			return item.getBitrate();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int getIndexByBitrate(int iBitrate)
	{
		// Returns the last index whose bitrate does not exceed iBitrate, or 0 if none qualifies.
		// With bitrates 300, 700 and 1500 and iBitrate 1000, indices 0 and 1 match, so 1 is
		// returned.
		int iRes = 0;
		if (mAvailableBandwidths != null)
		{
			for (int i = 0; i < mAvailableBandwidths.length; i++)
			{
				int iActualBitrate = mAvailableBandwidths[i].getBitrate();
				if (iBitrate >= iActualBitrate)
				{
					iRes = i;
				}
			}
		}
		return iRes;
	}

	@Override
	public boolean isPlaying()
	{
		if (mMediaPlayer != null)
			return mMediaPlayer.isPlaying();
		else
			return false;
	}

	@Override
	public boolean isPaused()
	{
		// Any non-playing state counts as paused, including idle, stopped and finished.
		return !isPlaying();
	}

	@Override
	public boolean isError()
	{
		return mErrors;
	}

	@Override
	public boolean isFinished()
	{
		if (mMediaPlayer == null)
		{
			return false;
		}
		// False without a player; otherwise finished once completion was flagged or when the
		// millisecond position equals the duration.
		return (mPlaybackFinished)
				|| mMediaPlayer.getCurrentPosition() == mMediaPlayer
						.getDuration();
	}

	@Override
	public boolean isSeeking()
	{
		return mIsSeeking;
	}

	@Override
	public boolean isAudioOnly()
	{
		return mAudioOnlyStream;
	}

	@Override
	public boolean isLive()
	{
		return mIsLiveStream;
	}

	@Override
	public int getCurrentStreamPosition()
	{
		// Whole seconds, truncated: 12750 ms gives 12. The result is -1 without a player and 0
		// while the stored duration is 0 or less, as it is before onPrepared.
		int iRes = -1;
		if (mMediaPlayer != null)
		{
			iRes = (mMediaPlayer.getCurrentPosition() / 1000);
			if (getStreamDuration() <= 0)
			{
				iRes = 0;
			}
		}
		return iRes;
	}
	
	@Override
	public long getCurrentStreamPositionMS()
	{
		long lRes = -1;
		if (mMediaPlayer != null)
		{
			lRes = mMediaPlayer.getCurrentPosition();
		}
		return lRes;
	}	

	@Override
	public long getBytesLoaded()
	{
		return mBytesDownloaded;
	}

	@Override
	public Date getCurrentStreamPositionAsDate()
	{
		return mPositionAsDate;
	}
	
	@Override
	public int getPositionInDVR()
	{
		return mPositionInDVR;
	}

	@Override
	public long getDVRLength()
	{
		return mDVRLength;
	}	

	@Override
	public String getStreamsInfo()
	{
		// Joins each variant's string form; the result is empty when no list is held.
		String sStreamsInfo = "";

		if (mAvailableBandwidths != null)
		{
			for (int i = 0; i < mAvailableBandwidths.length; i++)
			{
				sStreamsInfo += "Bandwidth: " + mAvailableBandwidths[i]
						+ " Kbps; ";
			}
		}
		return sStreamsInfo;
	}

	@Override
	public int getStreamDuration()
	{
		return mDuration;
	}

	@Override
	public long getCurrentBitrate()
	{
		// Returns -1 when there is no list or the index is out of range.
		if (mAvailableBandwidths != null
				&& mCurrentBitrateIndex < mAvailableBandwidths.length)
		{
			VariantItem item = mAvailableBandwidths[mCurrentBitrateIndex];
			return item.getBitrate();
		}
		else
		{
			return -1;
		}
	}
	
	@Override
	public void setFullScreenMode(int iFullScreenMode)
	{
		Log.i(TAG, "Calling setFullScreen: " + iFullScreenMode);
		// NONE sizes the layout to the last known video dimensions, while every other mode fills
		// the parent; onMeasure then narrows it for the aspect-ratio mode.
		mFullscreenMode = iFullScreenMode;

		// Mode 1 keeps the original video size, the rest fill the parent
		if (iFullScreenMode == FULLSCREEN_MODE_NONE)
		{
			ViewGroup.LayoutParams lp = this.getLayoutParams();
			lp.width = mVideoWidth;
			lp.height = mVideoHeight;
			this.setLayoutParams(lp);
		}
		else
		{
			ViewGroup.LayoutParams lp = this.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			this.setLayoutParams(lp);
		}
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE);
	}
	
	@Override
	public void setFullScreen(boolean bFullscreen)
	{
		if (bFullscreen)
		{
			setFullScreenMode(FULLSCREEN_MODE_TOTAL);
		}
		else
		{
			setFullScreenMode(FULLSCREEN_MODE_NONE);
		}
	}

	@Override
	public int getFullScreenMode()
	{
		return mFullscreenMode;

	}

	@Override
	public int getBufferingPercentage()
	{
		return mCurrentBufferingProgress;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Touch events are not consumed by this view.
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		LogManager.log(TAG, "Surface Change!");

		// SIZE_CHANGE fires only when the size really differs from the stored one.
		if (mWidth != width || mHeight != height)
		{
			mWidth = width;
			mHeight = height;
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE);
		}

		// A deferred video load is posted here, 200 ms after the surface gets its size.
		synchronized (this)
		{
			if (mPendingPlay)
			{
				mPendingPlay = false;
				mPlayHandler.postDelayed(mPlayTask, 200);
			}
			else
			{
				LogManager.log("OnSurfaceChanged", "Updating surface");
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	private void startVideoPlayback()
	{
		Log.v(TAG, "startVideoPlayback");
		// Pins the surface buffer to the video size before starting.
		mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();

		// Jump to the requested start position, if any
		if (mStartPosition > 0)
		{
			// The start offset is in seconds and becomes milliseconds: 45 gives seekTo(45000).
			// Values of 0 or -1 start from the beginning.
			mMediaPlayer.seekTo(mStartPosition * 1000);
		}
	}

	private void calculateVideoSize()
	{
		// Skipped while either dimension is unknown.
		if (mVideoWidth != 0 && mVideoHeight != 0)
		{
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		LogManager.log(TAG, "onVideoSizeChanged called: " + "width(" + width
				+ "), " + "height(" + height + ")");
		// Zero dimensions mean the size is not yet known, so the call is ignored.
		if (width == 0 || height == 0)
		{
			LogManager.error(TAG, "invalid video width(" + width + ") or height("
					+ height + ")");
			return;
		}
		
		Log.i(TAG, "Video Widht: " + width + " Video Height: " + height);

		mIsVideoSizeKnown = true;

		mVideoWidth = width;
		mVideoHeight = height;
		calculateVideoSize();

		// Reapplies the current mode so the layout picks up the new dimensions.
		setFullScreenMode(mFullscreenMode);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		LogManager.log(TAG, "onPrepared called");

		// Handle video size
		mVideoWidth = mMediaPlayer.getVideoWidth();
		mVideoHeight = mMediaPlayer.getVideoHeight();

		if (mVideoWidth != 0 && mVideoHeight != 0)
		{
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		}

		LogManager.log(TAG, "Starting video from onPrepared - "
				+ mIsVideoSizeKnown);
		LogManager.log(TAG, "Duration: " + mMediaPlayer.getDuration());
		// The duration arrives in milliseconds and is kept in whole seconds;
		// getCurrentStreamPosition reports 0 until this value is above 0.
		mDuration = mMediaPlayer.getDuration() / 1000;
		startVideoPlayback();

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		String sInfo = "Unknown";
		// Every error sets the error flag, but only the three listed kinds set an error code and
		// fire ERROR; any other kind is only logged.
		mErrors = true;
		switch (what)
		{
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				sInfo = "Media not valid for progressive playback";
				mLastErrorCode = ERROR_FORMAT_UNKNOWN;
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				sInfo = "Server died";
				mLastErrorCode = ERROR_RESOURCES_ISSUE;
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				sInfo = "Unknown media error";
				// The detail is in extra: I/O and time-outs are network failures, the rest format errors.
				mLastErrorCode = (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) ? ERROR_NETWORK_UNAVAILABLE : ERROR_FORMAT_UNKNOWN;
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
				break;
		}
		LogManager.error(TAG, "Error while playing. Error code: "
				+ sInfo);
		// Returning false makes MediaPlayer call onCompletion next, which fires FINISHED only if
		// playback had already been reported as started.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		String sInfo = "Unknown";
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				// An unknown info code returns at once, without logging.
				return true;
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				sInfo = "Bad interleaving";
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				LogManager.log(TAG, "Rebuffering start event received");
				sInfo = "Start Buffering";
				// Once started, a buffering start is a rebuffer; the poll ends it when the position moves.
				if (mPlaybackStartedEventSend)
				{
					mRebuffersCount++;
					mLastRebufferEvent = new Date();
					mRebuffering = true;
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				// The end of buffering also reports the start of playback, which fires only once
				// per load.
				setPlaybackAsStarted();
				sInfo = "End Buffering";
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				sInfo = "Metadata update";
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				sInfo = "Media not seekable";
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				sInfo = "Video track lagging";
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				sInfo = "Media Info rendering start";
				// The first rendered frame fires END_REBUFFERING and the once-per-load STARTED
				// event.
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
				setPlaybackAsStarted();
				break;
			default:
				break;
		}
		LogManager.log(TAG, "MediaPlayerEvent: " + sInfo + " Code: "
				+ what);
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// A completion before playback was reported, such as one after an early error, fires
		// nothing. mPlaybackFinished limits FINISHED to one event until a seek clears it.
		if (!mPlaybackStartedEventSend)
		{
			return;
		}
		
		if (!mPlaybackFinished)
		{
			mPlaybackFinished = true;
			LogManager.log(TAG, "OnCompletion");
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED); // Fire the event
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		// getDefaultSize takes the measure-spec size when the parent gives one, and the video size
		// when the spec is unspecified.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

		// Mode 2 keeps the aspect ratio, mode 1 the original size
		if (mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO)
		{
			if (mVideoWidth > 0 && mVideoHeight > 0)
			{

				// Cross-multiplying compares the two aspect ratios without division. For a
				// 1920x1080 video in 1000x1000, 1920000 > 1080000, so height becomes
				// 1000*1080/1920 = 562. For a 640x480 video in 1000x600, 384000 < 480000, so width
				// becomes 600*640/480 = 800.
				if (mVideoWidth * height > width * mVideoHeight)
				{
					height = width * mVideoHeight / mVideoWidth;
				}
				else if (mVideoWidth * height < width * mVideoHeight)
				{
					width = height * mVideoWidth / mVideoHeight;
				}
			}
		}
		else if (mFullscreenMode == FULLSCREEN_MODE_NONE)
		{
			// NONE uses the video size as it is, regardless of the parent's limits.
			width = mVideoWidth;
			height = mVideoHeight;
		}

		Log.i(TAG, "Setting size: " + width + "x" + height);

		setMeasuredDimension(width, height);
		// The surface buffer follows the measured size, replacing the video size set elsewhere.
		mVideoSurfaceHolder.setFixedSize(width, height);

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		LogManager.log(TAG, "MediaPlayerEvent - OnBuffering: " + percent);
		// Percentage as the player reports it, returned by getBufferingPercentage.
		mCurrentBufferingProgress = percent;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		LogManager.log(TAG, "MediaPlayerEvent. Seeking completed");
		// Clears only the seeking flag; the poll clears mRebuffering once the position moves.
		mIsSeeking = false;
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
		fireExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, getCurrentStreamPosition(), 0);
	}

	@Override
	public void seek(int iPositionInSeconds)
	{
		LogManager.log(TAG, "seek");
		// Announces the seek, asks the player in milliseconds, then marks a rebuffer starting now.
		// mMediaPlayer must be non-null when this is called.
		fireEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_STARTED);
		mMediaPlayer.seekTo(iPositionInSeconds * 1000);
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
		mLastRebufferEvent = new Date();
		// A finished stream is restarted before the flag is cleared, so completion can fire again
		// later.
		if (mPlaybackFinished)
		{
			resume();
			mPlaybackFinished = false;
		}
		// Both flags stay set until onSeekComplete and the progress poll clear them.
		mRebuffering = true;
		mIsSeeking = true;
	}

	@Override
	public int getBitratesSwitchesUp()
	{
		// Not implemented in hardware decoding yet
		return 0;
	}

	@Override
	public int getBitratesSwitchesDown()
	{
		// Not implemented in hardware decoding yet
		return 0;
	}

	@Override
	public int getRebuffers()
	{
		return mRebuffersCount;
	}

	@Override
	public double getRebufferingTime()
	{
		return mRebufferingTime;
	}

	@Override
	public void setManualSwitching(boolean bInValue)
	{
		LogManager.error(TAG,
				"setManualSwitching not available in hardware decoding mode");
	}

	@Override
	protected void onDetachedFromWindow()
	{
		LogManager.log(TAG, "View Detached");
		// mQuit is set before stop, so a play task still queued on the handler returns without
		// touching the player.
		mQuit = true;
		stop();
		super.onDetachedFromWindow();
	}

	
	/**
	 * Refreshes the duration on each call but fires STARTED only once per load; it needs a
	 * non-null player.
	 */
	void setPlaybackAsStarted()
	{
		mDuration = mMediaPlayer.getDuration() / 1000;
		if (!mPlaybackStartedEventSend)
		{
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED);
			mPlaybackStartedEventSend = true;
		}
	}
	
	@Override
	public void resume()
	{
		// Also continues a load held by a plugin: in that case it starts the load, otherwise it
		// restarts a player that is not playing.
		if (mLoadWasInterruptedByPlugin)
		{
			LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
			mLoadWasInterruptedByPlugin = false;
			requestPlaybackStart();			
		}
		else
		{
			LogManager.log(TAG, "Calling resume");
			if (mMediaPlayer != null && !isPlaying())
			{
				mMediaPlayer.start();
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED);
			}
		}
	}

	@Override
	public void mute()
	{
		// Mute, unmute and volume go through MuteHelper with the current player, which is null
		// after stop.
		MuteHelper.mute(this.mMediaPlayer);
	}

	@Override
	public void unmute()
	{
		MuteHelper.unmute(this.mMediaPlayer);
	}

	@Override
	public void setVolume(float volume)
	{
		MuteHelper.setVolume(this.mMediaPlayer, volume);
	}

	@Override
	public TrackGroupArray getAvailableAudioTracks()
	{
		return null;
	}

	@Override
	public void switchAudioTrack(int iIndex)
	{
	}

	@Override
	public int getCurrentAudioTrackIndex()
	{
		return 0;
	}

	@Override
	public void setVideoBufferSize(int bufferSizeInMS)
	{
		Log.e(TAG, "The Buffer size is not modifiable for Native Basic mode");
	}

	@Override
	public List<QualityLevel> getQualityLevels()
	{
		throw new UnsupportedOperationException("Not implemented in " + VideoPlayerViewNativeBasic.class.getSimpleName() + " mode"); 
	}

	@Override
	public void setQualityLevel(int iIndex)
	{
		throw new UnsupportedOperationException("Not implemented in " + VideoPlayerViewNativeBasic.class.getSimpleName() + " mode");		
	}

	@Override
	public long toUTC(int seconds)
	{
		return 0;
	}
	
	@Override
	public long fromUTC(int utcTime)
	{
		return 0;
	}

	@Override
	public void seekToLive()
	{
		// Seeks to the reported duration in whole seconds, so 125400 ms gives seek(125); without a
		// player nothing happens.
		if(mMediaPlayer != null)
		{
			// Duration is in milliseconds, seek expects seconds
			seek(mMediaPlayer.getDuration() / 1000);
		}
	}

	@Override
	public long getCurrentPositionPeriod()
	{
		return 0;
	}
}
