package com.akamai.amp.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.NativeLibraryLoader;

import java.nio.ShortBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL Renderer used in process of the AkamaiPlayer functionality.
 *
 */
class PlayerRenderer implements GLSurfaceView.Renderer,IMuteable {
	
	/** Classname; used for logging purposes */
	private static final String TAG = "PlayerRenderer";
	
	/** Period of the events timer, in milliseconds */
	private static int EVENTS_TIMER_PERIOD = 400;
	
	/** Indicates that the play started event has been fired */
	private Boolean mPlayingSent = false;
	
	/** Indicates that the playback end event has been fired */
	private Boolean mFinishSent = true;
	
	/** Playback's start date */
	private Date mInitPlaybackDate;
	
	/** Last playback time reported through the time update event */
	private int mLastTimeReported;
	
	/** Controller for audio based playback */
	private AudioController mAudioController = new AudioController();
	
	/** Manifest playback url */
	private String mUrl = "";
	
	/** Number of rendered frames */
	private int mFrameCount = 0;
	
	/** Stores the Frames per second number */
	private long mFPS = 0;
	
	/** Sum of the sampled FPS values, used to compute the average */
	private long mAvgFPS = 0;
	
	/** Number of the sampled FPS values */
	private long mAvgFPSCount = 0;
	
	/** Represents the start time in ms */
	private long mStartTime = 0;
	
	/** Stores the playable windows width. */
	private int mWidth = 0;
	
	/** Stores the playable windows height. */
	private int mHeight = 0;
	
	/** In case of buffering, the variable stores the last status. */
	private boolean mBuffering = false;
	
	/** Used on playUrl method. If true, then the url will play when the surface is first updated. */
	private boolean mPendingPlay = false;
	
	/** Contains the current error code */
	private int mError = 0;
	
	/** Used to store the last Bitrate that played. */
	private long mLastBitrate = -1;
	
	/** Seeking Operation; When seeking is in progress the flag is set to true */
	private boolean mSeekingPending = false;
	
	/** Contains the current seeking position. */
	private int mSeekingPosition = 0;
	
	/** When true the method stop has been called*/
	private boolean mStopped = false;
	
	/** Defines the initial position playback time with a negative as not defined */
	private int mInitialPosition = -1;
	
	/** When true, load request will be audio only. */
	private boolean mAudioOnlyRequested = false;
	
	/** Set true if the load was interrupted by one of the plugins*/
	private boolean mLoadWasInterruptedByPlugin = false;
			
	private boolean mAnalyticsForceResume = false;
	
	/** Storage for the player's progress bar view */
	private View mProgressBar = null;
	
	/** Tracks to see if playback url is in a loading process */
    private boolean mIsLoading = false;
    
    /** Stored playback url to be loaded, while the player is under playing mode  */
    private String mDelayedUrl = null;
    private boolean mDelayedAudioOnly = false;
    private int mDelayedPosition = 0;
    
    /** Stores if a player stop attempt has been performed while the player was in play mode. */
    private boolean mDelayedStop = false;
    
    private Context mContext = null;
    private MediaResource mediaResource = null;
    @SuppressWarnings("unused")
	private PlayerRenderer mThis;
	
	private CopyOnWriteArrayList<IPlayerEventsListener> mListeners;
		
	/** Handler to reflect the player's spinner in response to various events */
	private Handler mUIEventsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// The no-argument Handler binds to the looper of the constructing thread, so both
			// handlers run on the thread that created the renderer.
			Log.i(TAG, "SPINNER handleMessage: " + msg.what);
			Log.i(TAG, "SPINNER isSeeking: " + isSeeking());
			
			// The cases use the same codes passed to fireEvent. Messages are only sent while a
			// progress bar is set, but it may be cleared before they arrive.
			switch (msg.what)
			{
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED :
				if(mProgressBar != null)
				{
					mProgressBar.setVisibility(View.GONE);
				}
				break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR :
				if(mProgressBar != null)
				{
					mProgressBar.setVisibility(View.GONE);
				}
				break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING :
				if(mProgressBar != null)
				{
					mProgressBar.setVisibility(View.VISIBLE);	
				}
				break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING :
				if(mProgressBar != null)
				{
					mProgressBar.setVisibility(View.GONE);
				}
				break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED :
				// A load vetoed by a listener shows no spinner.
				if(mProgressBar != null && !mLoadWasInterruptedByPlugin) 
				{
					mProgressBar.setVisibility(View.VISIBLE);
				}
				break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED :
				if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE)
				{
					// On resume the spinner stays up while a seek is still in progress.
					if (!isSeeking()) {
						mProgressBar.setVisibility(View.GONE);
					}
				}
				break;
			default :
				break;
			}
			
			if (mProgressBar != null)
			{
				Log.i(TAG, "SPINNER mProgressBar.getVisibility: " + mProgressBar.getVisibility());
			}
			
			super.handleMessage(msg);
		}
	};
	
	private boolean mEventsTimerActive = false;
	
	/**
	 * Polling loop. Each tick reads native state, turns changes into events, then reschedules
	 * itself while mEventsTimerActive is set.
	 */
	private Handler mEventsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// mFinishSent makes event 2 fire at most once per playback, whether it is reached
			// through stop() or through isFinished().
			if (mStopped && !mFinishSent)
			{
				mPlayingSent = false;
				mFinishSent = true;
				
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);						
			}
			
			if (mPlayingSent && !isFinished() && !isPaused())
			{							
				// The double position is truncated, so 12.3 and 12.9 count as the same time and
				// fire no update.
				int iTime = (int)getTimePosition();
				if(mLastTimeReported != iTime)
				{
					// A drop from above 1 to exactly 1 is treated as a timestamp glitch during a
					// switch. mLastTimeReported stays unchanged, so 57 then 1 is skipped, and a
					// later 58 is reported.
					if(mLastTimeReported> 1 && iTime == 1)
					{
						Log.d(TAG, "PTS disadjusment while switching");
					}
					else
					{
						mLastTimeReported = iTime;
						fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
					}
				}
			}
			if (isFinished() && !mFinishSent)
			{
				mPlayingSent = false;
				mFinishSent = true;
				
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);						
			}
			else if(!mPlayingSent && mError == 0)
			{
				// Start handling runs only before event 3 was sent and while no error is recorded.
				// mError = 1 blocks repeated error events until playInternal resets it.
				if (isPlaying())
				{
					// A deferred stop wins here. delayedPlayback and delayedStop each clear the
					// other's request, so only the latest one survives.
					if (mDelayedStop)
					{
						PlayerRenderer.this.stop();
						mDelayedStop = false;
					}
					else
					{
						if (mDelayedUrl != null) { //it means another play request occurred whilst playing...
							// mPlayingSent stays false, so event 3 waits for a later tick in which
							// the new stream reports playing.
							playUrl(mDelayedUrl, mDelayedAudioOnly, mDelayedPosition);
							mDelayedUrl = null;
						}
						else {
							mPlayingSent = true;
							mIsLoading = false;
							mFinishSent = false;
							
							// Calls the native two-argument overload to reapply the stored surface
							// size once playback starts.
							onSurfaceChanged(mWidth, mHeight);
							
							fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED);
							
							// Anchors getTimePositionAsDate(). The -1 forces the first time update
							// on the next tick.
							mInitPlaybackDate = new Date();
							mLastTimeReported = -1;
						}
					}
				}
				else if (isError())
				{
					mError = 1;
					mIsLoading = false;
					mPlayingSent = false;
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
				}
			}
			
			// Events 5 and 6 fire only on transitions, not on every tick while buffering.
			if(isRebuffering())
			{
				if(!mBuffering)
				{
					mBuffering = true;
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
				}
			}
			else
			{
				if(mBuffering)
				{
					mBuffering = false;
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
				}
			}
			
			// Seek completion is detected by polling and reports the requested target position,
			// not the reached one.
			if (mSeekingPending && !isSeeking()) {
				fireExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, mSeekingPosition, 0);
				mSeekingPending = false;
				mSeekingPosition = 0;
			}
			
			long iBitrate = getCurrentBitrate();
			// The first sample only records the bitrate. Event 8 fires on later changes.
			if(mLastBitrate == -1)
			{
	          mLastBitrate = iBitrate;          
	        }
	        else
	        {
	        	if(mLastBitrate != iBitrate)
	        	{
	        		mLastBitrate = iBitrate;
	        		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
	        	}
	        }
			
			// Once stopEventsTimer() clears the flag, the chain ends after the tick already
			// queued.
			if (mEventsTimerActive) {
				mEventsHandler.sendEmptyMessageDelayed(0, EVENTS_TIMER_PERIOD);
			}
		}
	};
	
	static
	{
		// Runs once when the class loads, before any native method here can be called.
		NativeLibraryLoader.load("android_player","PlayerRenderer");
	}
	
	protected native int initPlayerEngine(int width, int height, String url,int position);
	public native int terminatePlayerEngine();
	public native boolean isPlaying();
	public native boolean isPaused();
	public native boolean isError();
	public native boolean isFinished();
	public native boolean isSeeking();
	public native boolean isRebuffering();
	public native boolean isAudioOnly();
	public native boolean isFullScreen();
	public native boolean isLive();
	public native int getDuration();
	public native void setVideoQuality(int videoQualityMode);
	
	public native int getBitratesCount();
	public native int getBitrateByIndex(int iIndex);
	public native int getIndexByBitrate(int iBitrate);
	public native void setBitrateToPlay(int iBitrate);
	public native int getCurrentBitrate();
	
	public native long getDVRLength();
	public native void seekToLive();
	
	public native int getVideoWidth();
	public native int getVideoHeight();
	
	public native void captureFrame(ShortBuffer buffer,int width,int height);
	public native void clearRenderBuffer();
	
	public native double getTimePosition();
	public native void seek(int iPosMillisec, int relative);
	
	public native int getLastErrorCode();
	public native void setRebufferingMode(int rebufferingMode);
	public native void setRebufferingSize(int rebufferingSize);
	
	public native double	getBufferingPercentage();
	public native int	getBitratesSwitchesUp();
	public native int	getBitratesSwitchesDown();
	public native double getRebufferingTime();
	public native int getBytesLoaded();
	public native int getRebuffers();
	public native double getEncodedFPS();
	public native int getLastMeasuredBandwidth();

	public native void setHLSStartingAlgorithm(int hlsStartingAlgorithm);
	public native void setAkamaiAlgorithmValue(int akamaiAlgorithmValue);
	public native void setAvoidAudioOnlyStreams(boolean avoidAudioOnlyStreams);
	public native void setUseMultiThread(boolean useMultiThread);
	public native void setMaxBitrate(long maxBitrate);
	public native void setLogEnabled(boolean logEnabled);
	public native void setUseBufferingWhenStarting(boolean useBufferingWhenStarting);
	public native void setUserAgent(String userAgent);
	
	public native String getStreamsInfo();
	public native void 	 setNetSessionMode(int netSessionMode);
	public native String getServerIp();
	public native int getServerPort();
	public native int getLastHttpErrorCode();
	
	//Switching modes
	public native void setDisableDynamicAudioFeature(boolean disable);
	public native void setManualSwithing(boolean manualSwithing);
	public native void switchBitrateUp();
	public native void switchBitrateDown();

	//Pause unpause; functionality
	public native void togglePauseCommand();
	
	//Dropping
	public native void	setDropFrames(boolean dropFrames);
	public native void  setDropWrongTimestampPacketsMode(int mode);
	
	//UI related
	public native void toggleFullscreen();
	public native void onSurfaceChanged(int width, int height);
	protected native int renderFrame();
	public native String getNativeComponentVersion();
	public native String getProtocol();
	public native void setAdjustTimestamps(boolean adjustTimestamps);
	public native void setDefaultAudioConfig(int bitsPerSample,int samplingRate);
	
	/**
	 * Renderer class constructor.
	 * 
	 * @param context is used to initialize the AudioController
	 */
	public PlayerRenderer(Context context)
	{
		this.mContext = context;
		
		mListeners = new CopyOnWriteArrayList<IPlayerEventsListener>();
		
		mAudioController.InitializeAudioInterface();
		
		// setUserAgent is native, so this relies on the static library load.
		setUserAgent(getUserAgentString());

		// Polling starts at construction, so native status queries run even before any playUrl().
		startEventsTimer();
		
		mThis = this;
		
	}
	
	/**
	 * Attaches a player event listener.
	 * 
	 * @param listener The Play events listener.
	 */
	public void addEventsListener(IPlayerEventsListener listener) {	
		// Duplicates are allowed, and a listener added twice receives each event twice. remove()
		// drops only the first occurrence.
		mListeners.add(listener);
	}

	/**
	 * Detaches a player event listener.
	 * 
	 * @param listener The Play events listener.
	 */
	public void removeEventsListener(IPlayerEventsListener listener) {	
		mListeners.remove(listener);
	}

	/**
	 * {@link PlayerRenderer#setMediaResource(mediaResource)}, is used to set the mediaResource for the
	 * player to operate on.
	 * 
	 * @param mediaResource {@link MediaResource} to set on the player
	 */
	public void setMediaResource( MediaResource mediaResource ) {
		this.mediaResource = mediaResource;
	}
	/**
	 * Fires an event to the progress bar handler and to the listeners.
	 * 
	 * @param iEventType the int for the event will be dispatched.
	 * @return the status of the delegation; Fails if any of the dispatched tries to fail.
	 */
	public boolean fireEvent(int iEventType) {
		
		//dispatch to UI helper
		if (mProgressBar != null) {
			// Posted asynchronously, so the spinner update is handled after the listeners below
			// return.
			mUIEventsHandler.sendEmptyMessage(iEventType);
		}
		
		//dispatch to listeners
		boolean bRes = true;
		// Because of &&, once a listener returns false, the remaining listeners are not called at
		// all.
		// The GL thread fires events too, so the listeners are walked on a snapshot of the list.
		for (IPlayerEventsListener listener : mListeners) {
			//Note that in case a listener returns a value of 'false' as a response from
			//this method, any further 'true' return value won't alter this status. In
			//other words, from the moment a 'false' value is delivered from any listener,
			//it will be the final response from the entire method.
			bRes = bRes && listener.onPlayerEvent(iEventType);
		}
		return bRes;
	}

	/**
	 * Prepares and passes an extended event to the listeners
	 * 
	 * @param iEventType the event to be fired.
	 * @param arg1 first argument.
	 * @param arg2 second argument.
	 * @return the response from the fired event.
	 */
	private boolean fireExtendedEvent(int iEventType, int arg1, int arg2) {
		boolean bRes = true;
		// Same short-circuit: listeners after a false response are skipped.
		for (int i=0;i<mListeners.size();i++) {
			//Note that in case a listener returns a value of 'false' as a response from
			//this method, any further 'true' return value won't alter this status. In
			//other words, from the moment a 'false' value is delivered from any listener,
			//it will be the final response from the entire method.
			bRes = bRes && mListeners.get(i).onPlayerExtendedEvent(iEventType, arg1, arg2);
		}
		return bRes;
	}
	
	/**
	 * Sets the progress bar object
	 *  
	 * @param progressBar The progress bar view associated with the player.
	 */
	public void setProgressBarControl(View progressBar)
	{
		this.mProgressBar = progressBar;
	}
	
	/**
	 * Returns the player's progress bar
	 * 
	 * @return The progress bar view associated with the player.
	 */
	public View getProgressBarControl() {
		return this.mProgressBar;
	}
	
	/**
	 * Returns the current url used in the playback of the stream.
	 * 
	 * @return The current stream playback url.
	 */
	public String getUrl() { return mUrl; }
	
	/**
	 * Returns the playable window's width. Zero if not defined.
	 * 
	 * @return Window's width.
	 */
	public int getWidth() {
		return mWidth;
	}
	
	/**
	 * Returns the playable window's height. Zero if not defined.
	 * 
	 * @return Window's height.
	 */
	public int getHeight() {
		return mHeight;
	}
	
	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	public void onDrawFrame(GL10 gl) {
		// Samples every 15 frames. 15 frames counted over 500 ms gives 1000/(500/15) = 30. A
		// window with mFrameCount 0 is skipped.
		if(mFrameCount%15 == 0){
			if(mFrameCount > 1){
				float elapsed = System.currentTimeMillis()-mStartTime;
				// With zero elapsed time, the previous mFPS is added to the average again.
				if(elapsed>0){
					//ex: 15 frames in 1 second -> average frame time = 66.66 ms, FPS = 15
					mFPS = (long)(1000.0F/(elapsed/mFrameCount));
				}
				mAvgFPS+= mFPS;
				mAvgFPSCount++;
			}
			mFrameCount = 0;
			mStartTime = System.currentTimeMillis();
		}
		renderFrame();
		mFrameCount++;
	}

	public void playUrl(String sInUrl, boolean audioOnly, int position) {
		
		mIsLoading = true;
		
		mUrl = sInUrl;
		mSeekingPending = false;
		mSeekingPosition = 0;
		mInitialPosition = position;
		mAudioOnlyRequested = audioOnly;
		mStopped = false;
		
		// a listener returning false interrupts the load request
		mLoadWasInterruptedByPlugin = ! fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED);
		// A veto keeps the request state so that resume() can start the load later.
		if (!mLoadWasInterruptedByPlugin) {
			requestPlaybackStart();
		}
		
	}
	
	/**
	 * Retrieves the playback parameters and calls for the playback process.
	 * 
	 * @internal
	 */
	private synchronized void requestPlaybackStart() {
		// Video needs a nonzero surface, so the start is deferred to onSurfaceChanged. Audio-only
		// requests start at once. Both lock the renderer, as onSurfaceChanged runs on the GL thread.
		if (mAudioOnlyRequested || (mWidth!=0 && mHeight!=0)) {
			//Initialize the playback of the item.
			playInternal(mWidth,mHeight,mUrl,mInitialPosition);
		}
		else {
			mPendingPlay = true;
		}
	}
	
	/**
	 * Initialized the playback of the PlayerRenderer.
	 * 
	 * @param iWidth Width of the Renderer
	 * @param iHeight Height of the Renderer
	 * @param sInUrl Playeable url
	 * @param position Starting position 
	 */
	private void playInternal(int iWidth,int iHeight,String sInUrl, int position) {
		Log.d(TAG,"playInternal() "+sInUrl);
		// An empty url, as left by stop(), starts nothing.
		if (sInUrl.length()>0) {
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING);

			initPlayerEngine(iWidth,iHeight,sInUrl,position);
			mPlayingSent = false;
			mError = 0;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(TAG,"Surface Change!");
		// The new size is stored first so that a pending play starts with it.
		if( mWidth !=width || mHeight !=height)
		{	
			mWidth = width;
			mHeight = height;
		}
		if (mPendingPlay) {
			mPendingPlay = false;
			playInternal(mWidth,mHeight,mUrl,mInitialPosition);
		} else
		{
			Log.d(TAG,"Updating surface");
			// This is the native two-argument overload, not a recursive call.
			onSurfaceChanged(width, height);
		}
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE);
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Do nothing.
	}
	
	
	public void pause() {
		// togglePauseCommand flips the state, so the guard stops a second pause from resuming.
		if(!isPaused())
		{
			togglePauseCommand();
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED);
		}
	}

	public void resume() {
		
		// After a veto, resume starts the pending load instead of unpausing. Event 14 is not fired
		// again.
		if (mLoadWasInterruptedByPlugin) {
			LogManager.log("AkamaiPlayer", "Calling resume after plugin paused load request. Intializing playback...");
			mLoadWasInterruptedByPlugin = false;
			requestPlaybackStart();
			return;
		}
		
		if (isPaused())
		{			
			togglePauseCommand();
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED);
		}

	}

	/**
	 * This method is used to stop the playback of the current url.
	 */
	public void stop() {
		mUrl = "";
		Log.d(TAG,"stop - Url reset");
		terminatePlayerEngine();
		mIsLoading = false;
		mStopped = true;
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STOP_PLAYING);
	}

	public Date getTimePositionAsDate() {
		if (mInitPlaybackDate == null) return null;
		Date res = new Date();
		// The position is truncated to whole units and then scaled by 1000 as milliseconds. A
		// start time T plus 12.7 gives T + 12000 ms.
		res.setTime(mInitPlaybackDate.getTime()+((long)getTimePosition())*1000);
		return res;
	}

	public void seekInternal(int newPos, int relPos) {
		fireEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_STARTED);
		seek(newPos, relPos);
		
		// Set after seek() so the next tick fires event 11 once isSeeking() turns false.
		mSeekingPending = true;
		mSeekingPosition = newPos;
	}

	public long getFPS() {
		return mFPS;
	}
	
	public long getAvgFPS() {
		if(mAvgFPSCount == 0){
			return 0;
		}
		// Integer average of the sampled FPS values. Returns 0 before the first sample.
		return mAvgFPS/mAvgFPSCount;
	}
	
	private String getUserAgentString() {
		return String.format("Android SDK SW (%s; %s; %s; %s)", "9.0.5", Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI);
	}

	private void startEventsTimer() {
		synchronized (this) {
			// The flag prevents a second chain of polling messages.
			if (!mEventsTimerActive) {
				mEventsHandler.sendEmptyMessageDelayed(0,EVENTS_TIMER_PERIOD);
				mEventsTimerActive = true;
			}			
		}
	}
	
	private void stopEventsTimer() {
		synchronized (this) {
			mEventsTimerActive = false;
		}
	}
	
	public void onDestroy() {
		stopEventsTimer();
	}
	
	/**
	 * This method is used to check if a playback url is loading.
	 * 
	 * @return Loading or not loading?
	 */
	public boolean isLoading() {
		return mIsLoading;
	}
	
	public void delayedPlayback(String url, boolean audioOnly, int position) {
		// The timer only replays this once isPlaying() is true and event 3 has not yet been sent.
		mDelayedUrl = url;
		mDelayedAudioOnly = audioOnly;
		mDelayedPosition = position;
		mDelayedStop = false;
	}
	
	public void delayedStop() {
		mDelayedUrl = null;
		mDelayedStop = true;
	}

	@Override
	public void mute() {
		MuteHelper.mute(mAudioController);
	}

	@Override
	public void unmute() {
		MuteHelper.unmute(mAudioController);
	}

	@Override
	public void setVolume(float volume) {
	}
}
