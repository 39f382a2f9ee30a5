/*
 * Plays HLS through the platform MediaPlayer with the help of a bound local service. The service
 * loads the playlist and segments and reports back by message, while this view owns the player,
 * the drawing surface and the session state. A play request waits until the surface has a size and
 * the service is bound, and then sends the playlist URL. The playlist reply picks a starting
 * variant, and the start reply points a new player at the local RTSP address and prepares it.
 * onPrepared starts playback and a 500 ms progress loop. Seeks, bitrate switches and recovery each
 * release and rebuild the player and hand the work to the service, while shared flags such as
 * mIsSeeking, mIsSwitchingBitrate, mRebuffering and mClosingPreviousSession decide which player
 * events are reported or ignored.
 */
package com.akamai.amp.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.exceptions.BitrateNotSupportedException;
import com.akamai.amp.media.hls.AkamaiHLSService;
import com.akamai.amp.media.hls.BandwidthManager;
import com.akamai.amp.media.hls.VariantItem;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.SegmentTimer;
import com.akamai.amp.utils.Utils;
import com.akamai.exoplayer2.source.TrackGroupArray;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * <h3>Video player view for HLS Streaming using the hardware decoder</h3>
 * 
 * <p>This class handle video rendering, network, bitrate switching and additional features required for streaming.</p> 
 */
public class VideoPlayerViewHardware extends VideoPlayerView 
							implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, 
							MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, 
							MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, 
							MediaPlayer.OnBufferingUpdateListener 					{

	private static final String TAG = "Android SDK HW";
	/**
	 * Message codes for mPlayHandler only; the service's replies use their own codes and go to
	 * IncomingHandler.
	 */
	private static final int MSG_PROGRESS = 1;
    private static final int MSG_LICENSE_TRIAL_EXPIRATION = 2;
	/**
	 * Every player session, including those after a seek, uses this local address as its data
	 * source through getMediaServerPath.
	 */
	private static final String RTSP_PATH = "rtsp://localhost:7655/hls_stream.mp4";     
	private SurfaceHolder                mVideoSurfaceHolder;
	private MediaPlayer                  mMediaPlayer;
	/**
	 * Sent to the service after each playlist load request, and whenever setNetSessionMode changes
	 * it while playing.
	 */
	private int                          mNetSessionMode = NETSESSION_MODE_DISABLED;
	/**
	 * Surface size taken from surfaceChanged; a zero in either value makes requestPlaybackStart
	 * hold video playback until the surface reports a size.
	 */
	private int                          mWidth = 0;
	private int                          mHeight = 0;
	// Filled in initialize(), which the base constructor runs before these initializers would.
	private int                          mMaxScreenWidth;
	private int                          mMaxScreenHeight;
	private int                          mScreenDensity;

	/**
	 * Set when a video play was asked for before the surface had a size; surfaceChanged clears it
	 * and posts the play task.
	 */
	private boolean                      mPendingPlay = false;
	private boolean                      mIsVideoSizeKnown = false;
	private boolean                      mIsLiveStream = false;

	/**
	 * Start position in seconds from the last play call, sent with the playlist load request; -1
	 * until the first play.
	 */
	private int                          mStartPosition = -1;
    private ServiceConnection            mConnection;
    
    private SegmentTimer                 mSegmentTimer;

    /** Messenger for communicating with the service. */
    private Messenger                    mService = null;
    
    /** Flag indicating whether we have called bind on the service. */
    private boolean                      mBound = false;
    
    /**
     * Messenger that receives the replies of the service.
     */
    final Messenger                      mMessenger = new Messenger(new IncomingHandler());
    /**
     * Variants from the last playlist reply, sorted in place; every bitrate index in this class,
     * mCurrentBitrate included, points into this sorted array, and it is null until the first
     * playlist arrives.
     */
    private VariantItem[]                mAvailableBandwidths;
	/**
	 * Index in the sorted array of the variant listed first in the playlist, or -1 when none was
	 * found; the HLS_STARTING_ALGORITHM_APPLE setting starts there.
	 */
	private int                          mFirstBitrateInPlaylist = -1;

	private BandwidthManager             mBandwidthManager;
	
	/**
	 * An index into mAvailableBandwidths, not a bitrate; setBitrateToPlay moves it before the
	 * service confirms the switch.
	 */
	private int                          mCurrentBitrate = 0;
	private int                          mCurrentBufferingProgress = 0;

	/**
	 * Set only when the view is detached; a play task that still runs then returns at once.
	 */
	private boolean                      mQuit = false;
	
	/**
	 * VOD length in seconds from the start reply; it stays 0 for live streams, whose window size
	 * goes into mDVRLength instead.
	 */
	private int 						 mDuration = 0;
	private int 						 mDVRLength = 0;

	private boolean                     mRebuffering = false;
	private int                         mRebuffersCount;
	/**
	 * Start time of the current rebuffer, used to add its length to mRebufferingTime when it ends.
	 */
	private Date                        mLastRebufferEvent;
	private double                      mRebufferingTime = 0.0;
	/**
	 * buffersProcessed count at the moment a rebuffer began; the rebuffer ends once more than
	 * three further buffers have been processed.
	 */
	private int                         mLastProcessedBuffers = 0;
	private int                         mLastReportedPosition;
	/**
	 * Upper limit in bits per second for manual switches and for the threshold starting search.
	 */
	private int                         mMaxBitrate = 8000000;	
	private int                         mStartingBitrateIndex = -1; // By default, Akamai Algorithm will be used
	
	private boolean                     mErrors = false;

	/**
	 * Player position in milliseconds taken just before a seek tears the player down; the position
	 * getters report it while mIsSeeking is set.
	 */
	private long                        mPositionBeforeSeek = -1;

	/**
	 * Seconds sent with each position reply and added to the reported position; seek sets it back
	 * to 0.
	 */
	private int                         mStartPositionOffset = 0;
	
	// This offset accumulates the added seek times.
	private int							mSeekOffset = 0;
	/**
	 * Set only when the seek message reached the service; startVideoPlayback clears it once the
	 * rebuilt player starts.
	 */
	private boolean				        mIsSeeking = false;
	/**
	 * When true, startVideoPlayback prepares the rebuilt player but does not start it, so a pause
	 * made before or during a seek survives the seek.
	 */
	private boolean				        mIsPausedOnSeeking = false;
	/**
	 * Set only when the switch message reached the service; while it is set, seeks, pauses and
	 * further switches are refused.
	 */
	private boolean				        mIsSwitchingBitrate = false;
    /**
     * Live-only values from the service's position replies, returned as they are by
     * getPositionInDVR and getCurrentStreamPositionAsDate.
     */
    private int 						mPositionInDVR = 0;
    private Date 						mPositionAsDate = null;
    private long                        mBytesDownloaded = 0;
    /**
     * Set just before the player is stopped for a stop, seek, switch or recovery, so onError and
     * onCompletion ignore what the old session reports; a new data source or a VOD completion
     * clears it.
     */
    private boolean                     mClosingPreviousSession = false;
    /**
     * Set when the service reports the end of the stream; isFinished and the position getters then
     * treat playback as complete.
     */
    private boolean                     mPlaybackFinished = false;
    private boolean                     mAudioOnlyStream = false;
    private boolean                     mAnalyticsForceResume = false;
    private String                      mCurrentSegmentUrl = "";
    /**
     * Threshold in bits per second for the non-default starting search; setAkamaiAlgorithmValue
     * changes it.
     */
    private int                         mAkamaiStartingBitrate = 300000;
    /**
     * Player position in whole seconds at the first position read after each start; subtracting it
     * makes the reported position count from the session start rather than from the player's own
     * clock, and -1 means not yet taken.
     */
    private int                         mInitialTime = -1;
    /**
     * Starting algorithm choice; HLS_STARTING_ALGORITHM_APPLE plays the playlist's first variant,
     * and any other value uses the threshold search.
     */
    private int                         mInitialBitrateSelection = HLS_STARTING_ALGORITHM_APPLE;

    /**
     * When true, setBitrateToPlay refuses variants that fail isBitrateVideoCodecSupported, and the
     * starting search steps down past them.
     */
    private Boolean                     mBitrateProfileProtectionEnabled = false;
    /**
     * When true, setBitrateToPlay refuses variants that fail isBitrateResolutionSupported, and the
     * starting search steps down past them.
     */
    private Boolean                     mBitrateResolutionProtectionEnabled = false;

	/**
	 * <b>Do not call directly this constructor</b>
	 */ 
	public VideoPlayerViewHardware(Context context, LicenseManager lInLicenseManager) {
		// Construction goes through the base class; the player, surface callback and service
		// binding are all set up in initialize.
		super(context, lInLicenseManager);
	}
	
	/**
	 * Receives the service's replies through mMessenger; each case updates shared state and may
	 * start the next step, as the playlist reply leads to the start request and the start reply
	 * leads to player preparation.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
                case AkamaiHLSService.MSG_SEGMENT_DOWNLOADED: // segment data downloaded
                {
            		// Passes the raw segment bytes and their relative URL to listeners as extended
            		// event 1.
            		byte[] data = msg.getData().getByteArray("SegmentDownloadedDataKey");
            		String relativeUrl = msg.getData().getString("SegmentDownloadedUrlKey");
            		fireExtendedEvent(1, relativeUrl, data);
                	break;
                }
				case AkamaiHLSService.MSG_PLAYBACK_ERROR: // media error response
				{
					// The service puts the HTTP status in arg1 and a detail code in arg2.
					mLastHttpErrorCode = msg.arg1;
					// A detail of -1 means the format could not be read, and an invalid TS segment
					// keeps the previous error code and does not stop playback below; any other
					// detail maps the HTTP status, so 404 gives ERROR_NETWORK_RESOURCE_DONT_EXIST.
					// The error event fires in all three cases.
					if (msg.arg2 == -1)
						mLastErrorCode = ERROR_FORMAT_UNKNOWN;
					else if (msg.arg2 != ERROR_TS_SEGMENT_INVALID)
						mLastErrorCode = getErrorCode(mLastHttpErrorCode);
					
					LogManager.log(TAG, "Playback error message detected. Error: " + mLastErrorCode + ". Http error code: " + mLastHttpErrorCode);
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
					if (msg.arg2 != ERROR_TS_SEGMENT_INVALID)
						stop();
					break;
				}
				case AkamaiHLSService.MSG_BANDWIDTH_INFO: // segment downloaded
				{
					// Here we have the result of the bandwidth estimation 
					mBandwidthManager.addMeasurement(msg.arg1);
					// The reported figure is the manager's estimate built from all samples since
					// requestPlaybackStart reset it, not the single sample in arg1.
					mLastReportedBandwidth = mBandwidthManager.getEstimatedBandwidth();
					// The recommended index is only reported to listeners, and no switch is made
					// here; with sorted bitrates 300000, 800000 and 1500000 and an estimate of
					// 1000000 it is 1.
					int recommendedIndex = calculateBestBitrate(mLastReportedBandwidth);
					LogManager.log(TAG, "Client Bandwidth: " + mLastReportedBandwidth + " bps. Recommended Index: " + recommendedIndex);
					LogManager.log(TAG, "Instant Bandwidth measure: " + msg.arg1);
					// Running byte count, returned by getBytesLoaded.
					mBytesDownloaded = msg.getData().getLong("BytesLenPositionKey");
					fireExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE,mLastReportedBandwidth , recommendedIndex);
					break;
				}
				case AkamaiHLSService.MSG_PLAY_IS_STARTED: // start server result
				{
					LogManager.log(TAG, "Media service ready. Result: " + msg.arg1);
		            // Any result other than an error means the local stream is ready; arg1 also
		            // tells live from VOD, and arg2 carries the DVR window or the duration in
		            // seconds.
		            if (msg.arg1 != AkamaiHLSService.STREAM_RESULT_IS_ERROR)
		            {
		            	LogManager.log(TAG, "Service is started successfully. Calling play method");
	                	mLastErrorCode = ERROR_SUCCESS;
	                	if (msg.arg1 == AkamaiHLSService.STREAM_RESULT_IS_LIVE_STREAM)
	                	{
	                		mIsLiveStream = true;
	                		mDuration = 0;
	                		mDVRLength = msg.arg2;
	                	}
	                	else
	                	{
	                		mIsLiveStream = false;
	                		mDuration = msg.arg2;
	                		mDVRLength = 0;
	                	}
	                	try
						{
							LogManager.log(TAG, "Starting playback");
							// Cleared before the new session starts, so its own errors and
							// completion are handled again.
							mClosingPreviousSession = false;
			                mMediaPlayer.setDataSource(getMediaServerPath());
			                // Audio-only sessions detach the display, so no surface is needed.
			                if (mAudioOnlyStream) 
							{
			                	mMediaPlayer.setDisplay(null);
							} 
							else 
							{
								mMediaPlayer.setDisplay(mVideoSurfaceHolder);
							}
			                mMediaPlayer.setScreenOnWhilePlaying(true);
			                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			                // Preparation ends in onPrepared, which starts playback.
			                mMediaPlayer.prepareAsync();
						}
						catch(Exception e)
						{
							LogManager.error(TAG, "error: " + e.getMessage());
		                	mLastErrorCode = ERROR_RESOURCES_ISSUE;
		                	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
						}
		            }
		            else
		            {
	                	mLastHttpErrorCode = msg.arg2;
	                	// 0, 200 and 206 carry no HTTP failure, so the failure is taken to be the
	                	// stream format.
	                	if (mLastHttpErrorCode != 0 && mLastHttpErrorCode != 200 && mLastHttpErrorCode != 206)
	                		mLastErrorCode = getErrorCode(mLastHttpErrorCode);
	                	else
	                		mLastErrorCode = ERROR_FORMAT_UNKNOWN;
	                	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
		                LogManager.error(TAG, "Failed to launch service");
		            }
					break;
				}
				case AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED: // playlist loaded
				{
           			LogManager.log(TAG, "Playlist received");
		            if (msg.arg1 == AkamaiHLSService.NO_ERROR)
		            {
		            	int iFirstBitrate = -1;
		            	// The variants arrive in playlist order; the first one's bitrate is noted
		            	// before sorting so that its new index can be found.
		            	mAvailableBandwidths = (VariantItem[])msg.getData().getParcelableArray("Bandwidths");
		                if (mAvailableBandwidths.length > 0)
		                    iFirstBitrate = mAvailableBandwidths[0].getBitrate();
		                
		                // switchBitrateUp, calculateBestBitrate and the starting search treat a
		                // higher index as a higher bitrate, so they rely on this sort giving
		                // rising bitrates.
		                Arrays.sort(mAvailableBandwidths);
		                for (int i = 0; i < mAvailableBandwidths.length; i++)
		                {
		                	// When bitrates repeat, the first sorted match is taken.
		                	if (iFirstBitrate == mAvailableBandwidths[i].getBitrate())
		                	{
		                		mFirstBitrateInPlaylist = i;
		                		break;
		                	}
		                }
		                
		            	LogManager.log(TAG, "Number of bitrates: " + mAvailableBandwidths.length);
		            	// calculateStartingBitrate may read mFirstBitrateInPlaylist, so it must
		            	// run after the loop above has set it.
		            	mCurrentBitrate = calculateStartingBitrate();
		            	LogManager.log(TAG, "Playing bitrate: " + String.valueOf(mAvailableBandwidths[mCurrentBitrate]));
		            	// This asks the service to start at the chosen variant's bitrate; the
		            	// reply arrives as MSG_PLAY_IS_STARTED.
		            	sendMessageToService(AkamaiHLSService.MSG_START_PLAY, mAvailableBandwidths[mCurrentBitrate].getBitrate(), 0);
		            }
		            else
		            {
	                	// A failed playlist load maps arg2 as an HTTP status; a 403 gives the
	                	// security error.
	                	mLastHttpErrorCode = msg.arg2;
	                	mLastErrorCode = getErrorCode(mLastHttpErrorCode);
		            	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
		            }
					break;
				}
				case AkamaiHLSService.MSG_SEEK_SUCCEEDED: // seek result
				{
					LogManager.log(TAG, "Seeking Result: " + msg.arg1);
	            	// arg1 is the new start in seconds, or -1 when the service has none; live
	            	// streams leave mSeekOffset as it is.
	            	if (!isLive() && msg.arg1 != -1)
	            		mSeekOffset = msg.arg1;
	                
	                try{
	                	// The player was already rebuilt in seek, so reset only returns it to the
	                	// idle state that setDataSource needs.
	                	mMediaPlayer.reset();
		    			mClosingPreviousSession = false;
		                mMediaPlayer.setDataSource(getMediaServerPath());
		                if (mAudioOnlyStream) 
						{
		                	mMediaPlayer.setDisplay(null);
						} 
						else 
						{
							mMediaPlayer.setDisplay(mVideoSurfaceHolder);
						}
		                mMediaPlayer.setScreenOnWhilePlaying(true);
		                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		                mMediaPlayer.prepareAsync();
	                } 
	                catch (IllegalArgumentException e) 
					{
						e.printStackTrace();
					}
					catch (IllegalStateException e) 
					{
						e.printStackTrace();
					}
					catch (IOException e) 
					{
						e.printStackTrace();
					}			                
	           	
					break;
				}
				case AkamaiHLSService.MSG_GET_POSITION_RESULT: // segment changed
	            {
	                // Only live replies carry a DVR position and a date; listeners hear of them
	                // only while playing, and only when the DVR position or the date, compared to
	                // the second, has changed.
	                if (isLive())
	                {
	                	int iDVRPosition = msg.getData().getInt("DVRPositionKey");
	                	Date dtPositionDate = new Date(msg.getData().getLong("DatePositionKey"));
	                	if (mMediaPlayer != null && mMediaPlayer.isPlaying() && (iDVRPosition != mPositionInDVR || 
	                			!Utils.equalDatesSecondLevel(dtPositionDate, mPositionAsDate)))
	                	{
	                		mPositionInDVR = iDVRPosition;
	                		mPositionAsDate = dtPositionDate;
	                		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
	                	}
	                }
            		// Both fields are taken from every reply, live or not; the start offset feeds
            		// the position getters.
            		mStartPositionOffset = msg.getData().getInt("StartOffsetPositionKey");
            		mCurrentSegmentUrl = msg.getData().getString("CurrentSegmentUrlKey");
            		Log.d("--- Test",String.valueOf(mStartPositionOffset));
	                break;
	            }
				case AkamaiHLSService.MSG_PLAYBACK_FINISHED: // playback finished
				{
					LogManager.log(TAG, "Playback finished event received");
					// onCompletion reports FINISHED only when this flag is set, and the position
					// getters then return the full duration.
					mPlaybackFinished = true;
                	mLastHttpErrorCode = msg.arg1;
                	
                	// On Android 3.0 and above the completion event is fired from here
                	if (Utils.isAndroid30_orAbove() == true)
                	{
                		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
                	}
					break;
				}
				case AkamaiHLSService.MSG_QUEUED_SEGMENTS: // number of buffers available
				{
					// We don't process this event if seeking or switching bitrate is in progress
					if (mIsSeeking || mIsSwitchingBitrate)
						break;
					
					// arg1 counts segments held in memory and arg2 those already processed; the
					// bundle adds the segments still to fetch and the last PTS queued.
					int buffersInMemory = msg.arg1;
					int buffersProcessed = msg.arg2;
					int buffersToDownload = msg.getData().getInt("BuffersToDownloadPositionKey"); 
					long lastPts = msg.getData().getLong("LastPtsPositionKey");
					
					if (mRebuffering)
						LogManager.log(TAG, "NotifyNumberOfPendingBuffers. In Memory: " + buffersInMemory + ". Processed: " + buffersProcessed + " (" + (buffersProcessed - mLastProcessedBuffers) + "). Total to download: " + buffersToDownload);
					
					if (!mRebuffering && isPlaying() && buffersInMemory == 0)
					{
						// PTS values tick at 90 kHz in MPEG transport streams, so this turns the
						// newest queued PTS into seconds and shifts it by the seek offset; a PTS
						// of 2700000 with an offset of 60 gives 90.
						long lPts = mSeekOffset + (lastPts / 90000);
						// A VOD stall counts as rebuffering only while segments remain to fetch,
						// and a live stall only when the newest queued data is under 15 seconds
						// ahead of the playhead; lPts 90 against a position of 80 gives 10, so
						// rebuffering starts.
						if ((!isLive() && buffersToDownload > 0) || (isLive() && (lPts - getCurrentStreamPosition()) < 15))
						{
							mLastRebufferEvent = new Date();
							mRebuffering = true;
							mLastProcessedBuffers = buffersProcessed;
							mRebuffersCount++;
							// With mRebuffering set, isPaused reports false during this pause, so
							// the stall is not shown as a user pause.
							mMediaPlayer.pause();
							fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
							LogManager.log(TAG, "Rebuffering starts. Buffers in Memory: " + buffersInMemory + ". Processed: " + buffersProcessed + ". Total to download: " + buffersToDownload);
							// MSG_PLAYER_PAUSED and MSG_PLAYER_RESUMED are the same pair that pause() and resume() send
							// for live streams.
							sendMessageToService(AkamaiHLSService.MSG_PLAYER_PAUSED, 0, 0);
						}
					}
					else if(mRebuffering && (buffersProcessed - mLastProcessedBuffers) > 3)
					{
						// Recovery needs more than three segments processed since the stall; a
						// stall at 20 processed ends at 24.
						LogManager.log(TAG, "Finishing rebuffering situation");
						sendMessageToService(AkamaiHLSService.MSG_PLAYER_RESUMED, 0, 0);
						Date stopEvent = new Date();
						// The millisecond gap is divided as a long, so only whole seconds are
						// added.
						mRebufferingTime += (stopEvent.getTime() - mLastRebufferEvent.getTime()) / 1000;
						mRebuffering = false;
						mMediaPlayer.start();
						fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
					}
					break;
				}
				case AkamaiHLSService.MSG_SWITCH_BITRATE_SUCCEEDED: // bitrate changed
				{
					LogManager.log(TAG, "Bitrate changed successfully. New bitrate: " + msg.arg1 / 1000 + " kbps. Time Offset: " + msg.arg2);
					// arg2 is the time offset of the new variant; a negative value keeps the
					// current offset.
					if (msg.arg2 >= 0)
						mSeekOffset = msg.arg2;
					break;
				}
				case AkamaiHLSService.MSG_RESUME_SUCCEEDED:
					break;
           	default:
                    // Codes not handled here go to the platform Handler.
                    super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void initialize(final Context context) {
		// The base setup runs first; the rest creates the service callbacks, surface handling,
		// bandwidth tracking, display limits, the first player and the binding.
		super.initialize(context);
		
		/** Defines callbacks for service binding, passed to mBindService. */
	    mConnection = new ServiceConnection() {
	    	
	        @Override
	        public void onServiceConnected(ComponentName className, IBinder service) {
	        	LogManager.log(TAG, "onServiceConnected");
	            // This is called when the connection with the service has been
	            // established, giving us the object we can use to
	            // interact with the service.  We are communicating with the
	            // service using a Messenger, so here we get a client-side
	            // representation of that from the raw IBinder object.
	            mService = new Messenger(service);
	            // mBound lets a waiting play task go ahead, and registration tells the service to
	            // send its replies to mMessenger.
	            mBound = true;
	            LogManager.log(TAG, "Sending MSG_REGISTER_CLIENT message");
            	sendMessageToService(AkamaiHLSService.MSG_REGISTER_CLIENT, 0, 0);
            	
	        }
	        
	        @Override
	        public void onServiceDisconnected(ComponentName className) {
	        	LogManager.log(TAG, "onServiceDisconnected");
	            // This is called when the connection with the service has been
	            // unexpectedly disconnected -- that is, its process crashed.
	            mService = null;
	            mBound = false;
	        }
	    };
		
		// Registers this view for surface events; surfaceChanged releases a pending play.
		mVideoSurfaceHolder = getHolder();
	    mVideoSurfaceHolder.addCallback(this);
	    // Older systems need PUSH_BUFFERS on a surface that MediaPlayer draws into; newer ones set
	    // the type themselves.
	    mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    mBandwidthManager = new BandwidthManager();
	    
		// Getting Max fullscreen resolution
	    WindowManager wndManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    if (wndManager != null)
	    {
	    	Display display = wndManager.getDefaultDisplay();
	    	if (display != null)
	    	{
	    		// Raw display size in pixels and density for isBitrateResolutionSupported; all
	    		// stay 0 if no display is found, and a density of 0 turns that check off.
	    		mMaxScreenWidth = display.getWidth();
	    		mMaxScreenHeight = display.getHeight();
	    		DisplayMetrics metrics = new DisplayMetrics();
	    		display.getMetrics(metrics);
	    		mScreenDensity = metrics.densityDpi; 
        		
	    	}
            LogManager.log(TAG, "Display dimensions " + mMaxScreenWidth + "x" + mMaxScreenHeight);
	    }
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		initializeMediaPlayer();
		
		
	    // Bind with the remote service
	    boolean bRes = context.bindService(new Intent(context, AkamaiHLSService.class), mConnection, Context.BIND_AUTO_CREATE);

	    if (!bRes)
	    {
            LogManager.error(TAG, "Failed to bind a service");
	    }
	    // Starting segment timer class to keep compatibility with the other versions
        mSegmentTimer = new SegmentTimer(this);
        mSegmentTimer.start("");
	}
	
	private void initializeMediaPlayer() {
	    //initialize the media player
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setScreenOnWhilePlaying(true);
		setKeepScreenOn(true);
		MuteHelper.setCurrentMuteState(this);		
	}
	
	/** 
	 * Initiates play back for specified media resource.
	 * @param resource The media resource you want to play.
	 * @param startPosition The position (in seconds) in the stream for which you want to start playing.
	 * <p>Example:</p>
	 * <code> videoPlayer.play(media, startPosition); </code>
	 * */	
	@Override
	public void play(MediaResource resource, int startPosition){
		super.play(resource, startPosition);
		// The resource is kept because the play task reads its URL later.
		mMediaResource = resource;
		playUrlInternal(false, startPosition);
	}

	/**
	 * Audio-Only version of play
	 * */
	@Override
	public void playAudio(MediaResource resource, int startPosition){
		super.playAudio(resource, startPosition);
		mMediaResource = resource;
		playUrlInternal(true, startPosition);
		
	}

	private void playUrlInternal(boolean isAudio, int startPosition) {
		// shouldAllowPlayback comes from the base class; when it refuses, no state is reset and
		// nothing is sent.
		if(!shouldAllowPlayback())
			return;

		playContent(isAudio, startPosition);
	}

	/*
	 * Internal play method 
	 */
	private void playContent(boolean isAudio, int startPosition)
	{
    	// stop sets mMediaPlayer to null and drops the binding, so the next play runs initialize
    	// again to rebind and rebuild.
    	if (mMediaPlayer == null )
    	{
    		initialize(getContext());
    	} 

		Log.d(TAG, "Android SDK 9.0.5. Url: " + mMediaResource.getResourceUrl());
        Log.d(TAG, "Using Hardware Decoding Module");
        
        // We will use the same start position parameter for the initial
        // and further bitrates
        mStartPosition = startPosition;        
        mIsVideoSizeKnown = false;
        mCurrentBufferingProgress = 0;
        
        // Each play starts from a clean session, and the counters reset here feed getRebuffers,
        // getRebufferingTime and getBytesLoaded.
        mRebuffering = false;
        mRebuffersCount = 0;
        mRebufferingTime = 0.0;
        
        mErrors = false;
        mSeekOffset = 0;
        mIsSeeking = false;
        mIsSwitchingBitrate = false;
        
        mBytesDownloaded = 0;
        
        mPlaybackFinished = false;
        mLastReportedBandwidth = 0;
        mLastReportedPosition = -1;
        mFirstBitrateInPlaylist = -1;
        mLastHttpErrorCode = 0;
        mLastErrorCode = ERROR_SUCCESS;

		mAudioOnlyStream = isAudio;
		// A listener that returns false for LOAD_REQUESTED holds the load back; resume later calls
		// requestPlaybackStart to carry on.
		mLoadWasInterruptedByPlugin = !fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED);

		if( !mLoadWasInterruptedByPlugin ){
			requestPlaybackStart();
		}

		mResumingAfterActivityResume = false;
	}
	
	private void requestPlaybackStart(){
		// The bandwidth estimate for the new session starts from no samples.
		mBandwidthManager.reset();
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING);
		loadServerParameters();
		// Returns the player to idle before the start reply sets a new data source.
		mMediaPlayer.reset();
		
        synchronized (this) {
        	// Audio-only playback needs no surface and goes ahead at once, while video waits for
        	// surfaceChanged to supply a size; surfaceChanged reads the same flag inside the same
        	// lock.
        	if(mAudioOnlyStream == false && ( mWidth == 0 || mHeight == 0 )) {
				mPendingPlay = true;
			} else {
				mPendingPlay = false;
				// The task retries every 300 ms until the service is bound.
				mPlayHandler.postDelayed(mPlayTask, 50);
			}
        }
	}

    /**
     * MSG_PROGRESS posts itself again every 500 ms, even when not playing, and the loop ends only
     * when it finds no player.
     */
    private Handler mPlayHandler = new Handler()        {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PROGRESS:
                    {
                        if (mMediaPlayer == null)
                		    return;
                		
                		if (isPlaying())
                        {
                        	// Position replies come back as MSG_GET_POSITION_RESULT; for VOD, the
                        	// update event fires here only when the whole-second position has
                        	// changed since the last report.
                        	requestPositionFromService();
                			if (!isLive() && mLastReportedPosition != getCurrentStreamPosition())
                			{
                				mLastReportedPosition = getCurrentStreamPosition();
                				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
                			}

                			// A player that plays while still marked as rebuffering was restarted
                			// elsewhere, so the rebuffer is closed here and its time counted.
                			if (mRebuffering)
                			{
                				Date stopEvent = new Date();
                    			mRebufferingTime += (stopEvent.getTime() - mLastRebufferEvent.getTime()) / 1000;
                    			mRebuffering = false;
                    			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
                    			LogManager.log(TAG, "Out of rebuffering. Is this ok?");
                			}
                        }
                        sendMessageDelayed(obtainMessage(MSG_PROGRESS), 500);
                        break;
                    }
                    
                    case MSG_LICENSE_TRIAL_EXPIRATION:
        	        {
        	        	// Ends the session with an error event, but only if a player exists.
        	        	if (mMediaPlayer != null)
        	        	{
        	            	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
	
        	        		LogManager.error(TAG, "There was an error while playing the stream. Closing...");
        	        		stop();
        	        	}
        	            break;            
        	        }
                }
            }
        };

    private Runnable mPlayTask = new Runnable() {
		
    	@Override
		public void run() {
			
    		// Needs mMediaResource set and, for video, a known surface size; stop removes this
    		// task from the queue.
    		if (mQuit)
    			return;

    		if (mBound) {
				LogManager.log(TAG, "Playing!!!");            	
				//Load and play the video after the surface is created
				playInternal(mWidth, mHeight, mMediaResource.getResourceUrl(), mStartPosition);
			}
			else {
				mPlayHandler.postDelayed(this, 300);
			}
		}
	};
    
    /**
     * Stops the playback
     */
  	@Override
	public void stop() {
  		LogManager.log(TAG, "stop");
		// Set first so that any error or completion caused by the release is ignored.
		mClosingPreviousSession = true;
  		
		if(mMediaPlayer != null ) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
		
		// A bind still waiting for its connection is undone too, and its play task dropped.
		mPlayHandler.removeCallbacks(mPlayTask);
		// Unregistering goes out before the unbind, while the channel still works; after this
		// mConnection is null, so the next play rebinds through initialize.
		if (mConnection != null)
		{
			LogManager.log(TAG, "Sending MSG_UNREGISTER_CLIENT message");
			sendMessageToService(AkamaiHLSService.MSG_UNREGISTER_CLIENT, 0, 0);
            getContext().unbindService(mConnection);
            mConnection = null;
            mService = null;
            mBound = false;
            
		}
		// The timer's thread ends here; the next play makes a new timer.
		if (mSegmentTimer != null) {
			mSegmentTimer.shutdown();
			mSegmentTimer = null;
		}
		
		if (mDebuggingActive) {
			postDebugData();
		}
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
	}
  	
  	/**
	 * Pauses video playback
     */
  	@Override
	public void pause() {
        LogManager.log(TAG, "Calling pause");
        
        // Ignored while seeking or switching, because the player is being rebuilt; live streams
        // also tell the service, and resume sends MSG_PLAYER_RESUMED to match.
        if (mMediaPlayer != null && isPlaying() && !mIsSeeking && !mIsSwitchingBitrate)
        {
	        if (isLive())
	        	sendMessageToService(AkamaiHLSService.MSG_PLAYER_PAUSED, 0, 0);
	        
	        mMediaPlayer.pause();
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED);
        }
		// Set even when nothing was paused, so a pause asked for during a seek leaves the rebuilt
		// player stopped.
		mIsPausedOnSeeking = mIsSeeking;
    }
  	
  	@Override
	public void onDestroy() {
		super.onDestroy();
    }
  	
  	/**
  	 * Resumes video playback from same position where it has paused. <br/>
  	 * Note: if content was not paused this method will have no effect.
    */
  	@Override
	public void resume() {
		// If a listener held back the load, resume starts the load instead of the player.
		if( mLoadWasInterruptedByPlugin ) {
			LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
			mLoadWasInterruptedByPlugin = false;
			requestPlaybackStart();
			return;
		}

		LogManager.log(TAG, "Calling resume");

		if (mMediaPlayer != null && !isPlaying())
		{
			if (isLive())
				sendMessageToService(AkamaiHLSService.MSG_PLAYER_RESUMED, 0, 0);
			
			mMediaPlayer.start();
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED);
		}
		// Clears the seek pause, so the next prepared player starts.
		mIsPausedOnSeeking =  false;
	}

    /**
     * Performs seek to the given position
     * @param newPositionInSeconds - Seek time in seconds
     * */
  	@Override
	public void seek(int newPositionInSeconds) {
		LogManager.log(TAG, "seek");
        if (mMediaPlayer == null)
        {
    		LogManager.log(TAG, "seek: MediaPlayer is null");
        	return;
        }
		
        // A finished VOD refuses seeks, but a player that reports a duration of 0 lets the seek
        // through.
        if (isFinished() && mMediaPlayer.getDuration() != 0) 
        {
			LogManager.log(TAG, "Video is finished, seek aborted");
		} 
    	else if(mIsSwitchingBitrate) 
    	{
			// seek not allowed while switching
			LogManager.log(TAG, "Seek not allowed while switching bitrate");
		}
        else 
		{
			// A user pause in force when the seek starts carries over to the rebuilt player.
			mIsPausedOnSeeking = isPaused();
			
			// The player is released and rebuilt. The service then seeks on MSG_PLAYER_SEEK, and its
			// reply, MSG_SEEK_SUCCEEDED, prepares the new player.
			mClosingPreviousSession = true;
			mPlaybackFinished = false;
			
			// The next position reply from the service sets the start offset again.
			mStartPositionOffset = 0;
			
			if (mMediaPlayer != null)
	        {
				// Kept so that the position getters report the old position until the new player
				// starts.
				mPositionBeforeSeek = mMediaPlayer.getCurrentPosition();
				mMediaPlayer.stop();
	        	mMediaPlayer.release();
				mMediaPlayer = null;
	        }
			initializeMediaPlayer();
			fireEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_STARTED);
	        int iPosition;
	        // Live positions are sent relative to the end of the DVR window: with a 600-second
	        // window, seeking to 540 sends -60, and seekToLive sends 0.
	        if (isLive())
	        {
	        	iPosition = (int) (newPositionInSeconds - getDVRLength());
	        }
	        else
	        {
	        	iPosition = newPositionInSeconds;
	        		// Seeking exactly to the duration moves back one second, so 300 of 300 sends
	        		// 299.
	        		if (iPosition == getStreamDuration())
	                	iPosition -= 1;
	        }

			// mIsSeeking is set only if the message was delivered; after a failed send the view is
			// left with a new idle player and stays open to other seeks and switches.
			if (sendMessageToService(AkamaiHLSService.MSG_PLAYER_SEEK, iPosition, 0))		
				mIsSeeking = true;

		}
	}
    
    /**
     * Seeks to current live DVR position.
     */
    @Override
	public void seekToLive(){
    	if (isLive())
    		seek((int)getDVRLength());
    }

    // overriding the abstract base class to implement switch up.
    @Override
	public void switchBitrateUp() throws Exception
    {
    	// Moves up one index, or two when the next variant has the same bitrate as the current
    	// one; with 300000, 800000, 800000 and 1500000 at index 1 it goes to 3, and a duplicate at
    	// the top means no switch.
    	int iNewBitrate = mCurrentBitrate;
    	
    	if (iNewBitrate<mAvailableBandwidths.length-1)
    	{
    		iNewBitrate++;
	    	// Checking if we need to go directly to the following bitrate or we need 
    		// skip one because the current bitrate is the same than the next one.
    		
    		if (getBitrateByIndex(iNewBitrate) == getBitrateByIndex(mCurrentBitrate))
    		{
    			if (iNewBitrate<mAvailableBandwidths.length-1)
    			{
    				setBitrateToPlay(iNewBitrate+1);
    			}
    		}
    		else
    		{
    			setBitrateToPlay(iNewBitrate);
    		}
    	}
    	else
    	{
        	LogManager.log(TAG, "Higher bitrate reached");
    	}
    }

    // overriding the abstract base class to implement switch down.
    @Override
	public void switchBitrateDown() throws Exception
    {
    	// Steps down one index, or two past an equal bitrate, and does nothing at index 0.
    	int iNewBitrate = mCurrentBitrate;
    	
    	if (iNewBitrate>0)
    	{
    		iNewBitrate--;
    		
	    	// Checking if we need to go directly to the lower bitrate or we need 
    		// skip one because the current bitrate is the same than the lower one.
    		
    		if (getBitrateByIndex(iNewBitrate) == getBitrateByIndex(mCurrentBitrate))
    		{
    			if (iNewBitrate>0)
    			{
    				setBitrateToPlay(iNewBitrate-1);
    			}
    		}
    		else
    		{
    			setBitrateToPlay(iNewBitrate);
    		}
    	}
    }
    
    /**
     * Use this method to limit the maximum bitrate allowed for playback. 
     * Values set before or during playback will not immediately override 
     * the current playback quality.
     * @param iMaxBitrate maximum bitrate allowed
     */
    @Override
	public void setMaxBitrate(int iMaxBitrate)
    {
    	// Read by setBitrateToPlay and the starting search; the variant now playing is kept even
    	// if it is above the new limit.
    	mMaxBitrate = iMaxBitrate;
    }
    
    // overriding the abstract base class to implement setBitrateToPlay.
    @Override
    public void setBitrateToPlay(int bitrateIndex) throws Exception {
    
        LogManager.log(TAG, "setBitrateToPlay");
        
    	// Out-of-range indexes return without a message.
    	if (bitrateIndex < 0 || bitrateIndex >= mAvailableBandwidths.length)
    		return;
    	
        // Switching Bitrate is not allowed while seeking or switching bitrate.
        if (mIsSeeking || mIsSwitchingBitrate)
        {
        	LogManager.log(TAG, "Bitrate switching not allowed at this time");
        	return;
        }

        VariantItem newBitrate = mAvailableBandwidths[bitrateIndex];
        
        // If bitrate hasn't changed or is higher than the max allowed do nothing
        if (getCurrentBitrate() == newBitrate.getBitrate() || newBitrate.getBitrate() > mMaxBitrate) {
        	LogManager.log(TAG, "Bitrate switching not allowed. Current Bitrate: " + getCurrentBitrate() + ", bitrate: " + newBitrate.getBitrate() + ", Max: " + mMaxBitrate);
            return;
        }

        // The exception carries 0 for a profile refusal and 1 for a resolution refusal, together
        // with the index asked for.
        if (mBitrateProfileProtectionEnabled == true && isBitrateVideoCodecSupported(newBitrate) == false)
        {
        	LogManager.log(TAG, "Video Profile not supported. Selected bitrate profile: " + newBitrate.getVideoProfile());
        	throw new BitrateNotSupportedException("Video Profile not supported. Selected bitrate profile: " + newBitrate.getVideoProfile() ,0, bitrateIndex);
        }
        
        if (mBitrateResolutionProtectionEnabled == true && isBitrateResolutionSupported(newBitrate) == false)
        {
        	LogManager.log(TAG, "Bitrate selected has a resolution bigger than the screen size. Video: " + newBitrate.getWidth() + "x" + newBitrate.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity);
        	throw new BitrateNotSupportedException("Bitrate selected has a resolution bigger than the screen size. Video: " + newBitrate.getWidth() + "x" + newBitrate.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity, 1, bitrateIndex);
        }
        
        // Stopping Media Player
        
        mClosingPreviousSession = true;
        // The player is rebuilt as in seek; the service restarts the stream at the new bitrate.
        if (mMediaPlayer != null)
        {
	        mMediaPlayer.stop();
	        mMediaPlayer.release();
	        mMediaPlayer = null;
        }
        initializeMediaPlayer();
        // Listeners see the switch as a rebuffer; startVideoPlayback later fires END_REBUFFERING
        // and SWITCH.
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
        
        // Marking index for bitrate to play when the service sends back
        // the result of the bitrate changed operation
        mCurrentBitrate = bitrateIndex;

        LogManager.log(TAG, "setBitrateToPlay. Index: " + bitrateIndex + " Bitrate: " + newBitrate.getBitrate());
        // Until the rebuilt player starts, mIsSwitchingBitrate blocks seeks, pauses and further
        // switches.
        if (sendMessageToService(AkamaiHLSService.MSG_SWITCH_BITRATE, newBitrate.getBitrate(), 0))
        	mIsSwitchingBitrate = true;
       
        LogManager.log(TAG, "SetBitrateToPlay finished");
    }
    
    /**
     * Select the stream to start playing after playback Url is loaded.          
     * @param iIndex: bitrate index based on getBitrateByIndex function.
     * Use -1 to use Auto Start.
     */
    @Override
	public void setStartingBitrateIndex(int iIndex)
    {
    	// Checked against the variant count only when a playlist arrives; an out-of-range value
    	// such as -1 falls back to the starting algorithm.
    	mStartingBitrateIndex = iIndex;
    }
    

    /**
     * Returns the number of bitrates available in the current Stream.
     * @return Bitrates count
     * */
    @Override
	public int getBitratesCount()
    {
    	return mAvailableBandwidths != null ? mAvailableBandwidths.length : 0;
    }
    
    /**
     * Returns the bitrate available in the current Stream at the given index.
     * @param index Index of bit rate to be used
     * @return Bitrate
     * */
    @Override
	public int getBitrateByIndex(int index)
    {
    	// Indexes refer to the sorted variant list.
    	return mAvailableBandwidths != null ? mAvailableBandwidths[index].getBitrate() : 0;
    }
    
	/**
	 * Returns the bitrates index.
	 * <br/><br/>
	 * <p>Example:</p>
	 *  <code> int index = getIndexByBitrate(720) </code>
	 * 
	 * @param bitrate Bitrate to be used
	 * @return Bitrates index
     * */

    @Override
	public int getIndexByBitrate(int bitrate)
    {
    	// Keeps the last index whose bitrate is not above the one given, which in the sorted list
    	// is the highest such variant; 1000000 against 300000, 800000 and 1500000 gives 1, and
    	// anything below 300000 gives 0.
    	int index = 0;
    	if (mAvailableBandwidths != null)
    	{
    		for (int i = 0; i < mAvailableBandwidths.length; i++)
        	{
    			if (bitrate >= mAvailableBandwidths[i].getBitrate())
    					index = i;
        	}
    	}
    	
    	return index;
    }
    
    // Getting Player State information
    /**
     * Returns a flag which indicates if there is any video playing at the moment.
     * <p>Example:</p>
     * <code>assertTrue(videoPlayer.isPlaying());</code>
     * @return true if video is playing, otherwise - false
     * */
  	@Override
	public boolean isPlaying()
    {
    	// A player that reports playing at its end position counts as not playing.
    	return (mMediaPlayer != null ? mMediaPlayer.isPlaying() && !isFinished() : false);
    }

    /**
     * Returns true if a video was paused.
     * */
    @Override
	public boolean isPaused()
    {
    	// A stopped player counts as paused only when it is not rebuffering, seeking, switching or
    	// finished.
    	return !mRebuffering && !mIsSeeking && !mIsSwitchingBitrate && !isFinished() && !isPlaying();
    }
    
    /**
     * Returns true if a video was terminated due to error.
     * @return true if a video was terminated due to error, otherwise - false
     * */
    @Override
	public boolean isError()
    {
    	return mErrors;
    }
    
    /**
     * Returns true if a video playback has finished.
     * @return true if a video playback has finished, otherwise - false
     * */
    @Override
	public boolean isFinished()
    {
    	// A VOD whose player position equals its duration counts as finished before the service
    	// reports the end.
    	if (mMediaPlayer == null) return false;
        return mPlaybackFinished || mMediaPlayer.getCurrentPosition() == mMediaPlayer.getDuration();
    }

    
    @Override
	public boolean isSeeking() {
    	return mIsSeeking;
    }

    @Override
	public boolean isAudioOnly() {
    	return false;
    }
    
    /**
     * Returns true if a live content is playing.
     * @return true if a live content is playing, otherwise - false
     * */
    @Override
	public boolean isLive() {
        return  mIsLiveStream;
    }
    
    /**
     * Returns the current video playback position in seconds.
     * @return Current video playback position in seconds
     * */
    @Override
	public int getCurrentStreamPosition(){
    	// Returns -1 when there is no player.
    	int iRes = -1;

    	if (mMediaPlayer != null)
    	{
    		if (mPlaybackFinished == true)
    		{
    			// After the service reports the end, the full duration is returned.
    			iRes = getStreamDuration();
    		}
    		else
    		{
    			int playerCurrentPosition;
    			
    			// While a seek is in progress, the position from before the seek is used.
    			if (isSeeking())
    			{
        			playerCurrentPosition = (int)mPositionBeforeSeek;
    			}
    			else
    			{
        			playerCurrentPosition = mMediaPlayer.getCurrentPosition();
    			}
	    		
    			// The first read after each start fixes the base second.
    			if (mInitialTime < 0)
    			{
    				mInitialTime = playerCurrentPosition / 1000;
    				LogManager.log(TAG, "Initial Time: " + mInitialTime);
    			}
    			
    			try{
    				// A first read at 12500 ms sets mInitialTime to 12; a later read at 20000 ms
    				// with mSeekOffset 60 and no start offset gives 20 + 60 - 12 = 68 seconds.
    				iRes = ((playerCurrentPosition / 1000) + mSeekOffset - mInitialTime + mStartPositionOffset);
    			}
    			catch(Exception e)
    			{
    				LogManager.error(TAG, "Error trying to get current position");
    				e.printStackTrace();
    				iRes = mLastReportedPosition;
    			}
    		}
    	}
        
    	return iRes;
    }
    
    @Override
	public long getCurrentStreamPositionMS(){
    	long lRes = -1;

    	if (mMediaPlayer != null)
    	{
    		if (mPlaybackFinished == true)
    		{
    			lRes = getStreamDuration() * 1000;
    		}
    		else
    		{
    			int playerCurrentPosition;
    			
    			if (isSeeking())
    			{
        			playerCurrentPosition = (int)mPositionBeforeSeek;
    			}
    			else
    			{
        			playerCurrentPosition = mMediaPlayer.getCurrentPosition();
    			}
	    		
    			if (mInitialTime < 0)
    			{
    				mInitialTime = playerCurrentPosition / 1000;
    				LogManager.log(TAG, "Initial Time: " + mInitialTime);
    			}
    			
    			try{
    				// The same formula as getCurrentStreamPosition, but keeping the player's
    				// milliseconds: the example there gives (60 - 12) * 1000 + 20000 = 68000.
    				lRes = (((mSeekOffset - mInitialTime + mStartPositionOffset) * 1000) + playerCurrentPosition);
    			}
    			catch(Exception e)
    			{
    				LogManager.error(TAG, "Error trying to get current position");
    				e.printStackTrace();
    				lRes = mLastReportedPosition;
    			}
    		}
    	}
        
    	return lRes;
    }
    
    @Override
    public Date getCurrentStreamPositionAsDate()
    {
    	// Updated only by live position replies, and null before the first one.
    	return mPositionAsDate;
    }
    
    @Override
    public int getPositionInDVR()
    {
    	return mPositionInDVR;
    }

    @Override
    public String getCurrentSegmentUrl()
    {
    	return mCurrentSegmentUrl;
    }
    
    public void requestPositionFromService()
    {
    	// The reply comes back to IncomingHandler as MSG_GET_POSITION_RESULT.
    	sendMessageToService(AkamaiHLSService.MSG_GET_POSITION_REQUEST,0, 0);
    	
    }
    
    /**
     * Returns the DVR length in seconds.
     * @return DVR length in seconds
     * */
    @Override
	public long getDVRLength()
    {
    	// Always 0 for VOD.
    	return mDVRLength;
    }
    
    /**
     * Returns the available bandwidths in the form of string.
     * @return Streams information
     * */ 
    @Override
	public String getStreamsInfo(){
    	String res = "";
    	if( mAvailableBandwidths != null ){
			for( int i=0; i < mAvailableBandwidths.length; i++ ) {
				// Each variant is written out in its own text form.
				res += "Bandwidth: " + mAvailableBandwidths[i] + " Kbps; ";
			}
    	}
    	
    	return res;
    }
    
    /**
     * Returns the stream duration in seconds.
     * @return Stream duration in seconds
     * */
  	@Override
	public int getStreamDuration() {
        return mDuration;
    }
    
    // others
    /**
     * Returns the bitrate currently selected.
     * @return Current bitrate
     * */
    @Override
	public long getCurrentBitrate(){
    	// Reports the bitrate at the selected index; after setBitrateToPlay this is the target
    	// bitrate, even before the service confirms it, and it is 0 before any playlist.
    	if (mAvailableBandwidths != null && mCurrentBitrate < mAvailableBandwidths.length)
    	{
            return mAvailableBandwidths[mCurrentBitrate].getBitrate();
    	}
    	else
    		return 0;
    }
    
    /**
     * Changes an object state for specified fullscreen mode
     * */
    @Override
	public void setFullScreenMode(int mode){
    	Log.i(TAG, "Calling setFullScreen: " + mode);
    	mFullscreenMode = mode;
    	
    	// NONE sizes the view to the video, and every other mode fills the parent; onMeasure then
    	// applies the mode.
    	if (mode == FULLSCREEN_MODE_NONE) {
            ViewGroup.LayoutParams layoutParam = getLayoutParams();
            layoutParam.width = mVideoWidth;
            layoutParam.height = mVideoHeight;
            setLayoutParams(layoutParam);
    	} else {
            ViewGroup.LayoutParams layoutParam = getLayoutParams();
            layoutParam.width = ViewGroup.LayoutParams.FILL_PARENT;
            layoutParam.height = ViewGroup.LayoutParams.FILL_PARENT;
            setLayoutParams(layoutParam);
    	}
    	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE);
    }
    
    /**
     * Changes an object state for specified fullscreen mode
     * @param fullscreen <code>true</code> if you want to enable fullscreen mode, <code>false</code> otherwise
     * */
    @Override
	public void setFullScreen(boolean fullscreen){
    	if (fullscreen)
    		setFullScreenMode(FULLSCREEN_MODE_TOTAL);
    	else
    		setFullScreenMode(FULLSCREEN_MODE_NONE);
    }

    @Override
    public int getFullScreenMode() {
    	return mFullscreenMode;
    }
    
    @Override
	public int getBufferingPercentage() {
    	return mCurrentBufferingProgress;
    }
    
	/**
	 * MSG_LOAD_MAIN_PLAYLIST carries the URL and start position; the playlist reply comes back as
	 * MSG_MAIN_PLAYLIST_IS_LOADED.
	 */
	private void playInternal(int w, int h, String urlText, int startPosition) {

        LogManager.log(TAG, "playInternal");        
 
        // Creating and sending the message for playing
        Message msg = Message.obtain(null, AkamaiHLSService.MSG_LOAD_MAIN_PLAYLIST);
        Bundle b = new Bundle();
        b.putString("HlsServerUrl", urlText);
		b.putInt("StartPositionKey", startPosition);
        msg.setData(b);
        
        // replyTo sends the playlist reply back to IncomingHandler.
        msg.replyTo = mMessenger;
        
        try {
            LogManager.log(TAG, "Sending MSG_LOAD_MAIN_PLAYLIST message");
			mService.send(msg);
		}catch (RemoteException e) {
            LogManager.error(TAG, "Failed to send MSG_LOAD_MAIN_PLAYLIST message to the remote server.");
        }
        // The net session mode goes out right after the load request, so the service has it for
        // the new session.
        sendNetSessionModeMessage();
    }
    
    private void startVideoPlayback() { 
    	Log.v(TAG, "startVideoPlayback");
    	mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);               
	    // Resets the rebuffer baseline and the base second, so positions count from this player's
	    // start.
	    mLastProcessedBuffers = 0;
	    mInitialTime = -1;

	    // Stay paused if playback was paused when the seek started
	    if (!mIsPausedOnSeeking){
	    	mMediaPlayer.start();
	    }
	    
	    // After a seek or switch, listeners get the end of the rebuffer they were told about; a
	    // fresh start reports STARTED and SWITCH.
	    if (mIsSeeking || mIsSwitchingBitrate)
	    	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
	    else
	    {
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED);
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
	    }
	    
	    if (mIsSeeking)
	    {
			// Reports the offset the seek landed on.
			fireExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED,mSeekOffset,0);
			mIsSeeking = false;
	    }
	    if (mIsSwitchingBitrate)
	    {
	    	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
	    	mIsSwitchingBitrate = false;
	    }
		// Starts the 500 ms progress loop.
		Message msg = mPlayHandler.obtainMessage(MSG_PROGRESS);
	  	mPlayHandler.sendMessage(msg);
    }
    
    private void calculateVideoSize() {
	    // There is nothing to size until both dimensions are known.
	    if (mVideoWidth == 0 || mVideoHeight == 0)
	        return;
	    
	    mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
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
	public void setHLSStartingAlgorithm(int iInValue)
    {
    	mInitialBitrateSelection = iInValue;
    }
    
    @Override
    public void setNetSessionMode(int mode)
    {
		// Kept for the next session, and sent now only if playing.
		mNetSessionMode = mode;
		if (isPlaying())
		{
			sendNetSessionModeMessage();
		}
    }
    
    private void sendNetSessionModeMessage(){
    	// Returns without a message when the service is not bound.
    	if (mService == null)
    		return;
    	
		sendMessageToService(AkamaiHLSService.MSG_NETSESSION_MODE, mNetSessionMode, 0);
    }
    
    /**
     * This returns false when the service is not connected or send throws RemoteException.
     * Callers set mIsSeeking or mIsSwitchingBitrate only on true.
     */
    private boolean sendMessageToService(int iMsgType, int iArg1, int iArg2)
    {
    	if (mService == null)
    		return false;
    	boolean bRes = true;
		Message msg = Message.obtain(null, iMsgType);
		msg.arg1 = iArg1;
		msg.arg2 = iArg2;
		msg.replyTo = mMessenger;
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			bRes = false;
		}
    	return bRes;
    }
    
    
    private String getMediaServerPath(){
    	return String.format(RTSP_PATH);
    }

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Kept for getBufferingPercentage.
		mCurrentBufferingProgress = percent;
	}

	// Restarts the session at the current bitrate
	private void recoverPlayback() {
		mClosingPreviousSession = true;
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		initializeMediaPlayer();
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
		// Asks the service to switch to the bitrate already playing, which restarts the stream at
		// the current variant.
		if (sendMessageToService(AkamaiHLSService.MSG_SWITCH_BITRATE, (int) getCurrentBitrate(), 0))
			mIsSwitchingBitrate = true;
	}
	
	@Override
	public void setManualSwitching(boolean bInValue) {
		LogManager.error(TAG, "setManualSwitching not available in hardware decoding mode");		
	}
	
	@Override
	public void setAvoidIncompatibleVideoProfiles(boolean bInValue)  {
		mBitrateProfileProtectionEnabled = bInValue;
	}

	@Override
	public void setAvoidIncompatibleVideoResolutions(boolean bInValue) {
		mBitrateResolutionProtectionEnabled = bInValue;
	}
	
	@Override
	public long getBytesLoaded() 
	{
		return mBytesDownloaded;
	}

	@Override
	public int getBitratesSwitchesDown() 
	{
		return 0;
	}

	@Override
	public int getBitratesSwitchesUp() 
	{
		return 0;
	}
	
	/**
	* Provides information about third-party code used by the player
	*/
	@Override
	public String about()
	{
		return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
	}
    
    @Override
    protected void onDetachedFromWindow() {
    	LogManager.log(TAG, "View Detached");
    	// mQuit makes any play task that still runs return; stop then releases everything.
    	mQuit = true;
    	stop();
    	super.onDetachedFromWindow();
    }	

	@Override
	public boolean onTouchEvent(MotionEvent ev) {	
		// Returning false leaves touch events to other views.
		return false;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogManager.log(TAG, "Surface Change! Width: " + width + ", Height: " + height);
        // The size event fires only on a real change, but any surfaceChanged call releases a
        // pending play.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE);
        }

        synchronized (this) {
        	if( mPendingPlay ){
				mPendingPlay = false;
				// Waits 200 ms after the surface settles before starting.
				mPlayHandler.postDelayed(mPlayTask, 200);
			} else {
				LogManager.log(TAG, "Updating surface");
			}
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogManager.log(TAG, "Surface created");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogManager.log(TAG, "Surface destroyed");		
		// call stop to close nicely the connection to the media server
		if (mMediaPlayer == null)
			return;
		//Only stop if is not an AudioPlayer, else we want to continue playing after app is minimized
		if (!mAudioOnlyStream) {
			stop();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        LogManager.log(TAG, "onVideoSizeChanged called: width(" + width +"), height(" + height + ")");
        // Zero sizes are logged and ignored, so the layout keeps the last good size.
        if (width != 0 && height != 0) 
        {
        	calculateVideoSize();
            Log.i(TAG, "Video Widht: " +  width + " Video Height: " + height);
            mIsVideoSizeKnown = true;
			mVideoWidth = width;
			mVideoHeight = height;
			// Reapplying the current mode resizes the layout to the new video size and notifies
			// listeners.
			setFullScreenMode(mFullscreenMode);
		}	
        else
        {
        	LogManager.error(TAG, "invalid video width(" + width + ") or height(" + height + ")");
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		LogManager.log(TAG, "onPrepared called");
		// Audio-only streams report 0 here, so the surface size is left alone.
		mVideoWidth = mMediaPlayer.getVideoWidth();
		mVideoHeight = mMediaPlayer.getVideoHeight();
		
		if (mVideoWidth != 0 && mVideoHeight != 0 )
		{
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		}
		LogManager.log(TAG, "Starting video from onPrepared - " + mIsVideoSizeKnown);
		startVideoPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Errors from a player being torn down are swallowed; returning true keeps the platform
		// from also calling onCompletion.
		if (mClosingPreviousSession)
		{
			LogManager.error(TAG, "Error while closing the previous session");
		}
		else
		{
			if (mMediaPlayer != null && ( mMediaPlayer == null || mMediaPlayer.isPlaying())) {
				String sInfo;
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					sInfo = "Media not valid for progressive playback";
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					sInfo = "Server died";
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					sInfo = "Unknown media error";
					break;
				default:
					sInfo = "Unknown";
				}
				// Returning false after the error event lets the platform call onCompletion next,
				// where a live stream is restarted.
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
					
				LogManager.error(TAG, "Error while playing. Error code: " + sInfo);
			}
			else
			{
				LogManager.error(TAG, "Error - Session already stopped");
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returns false for the codes it knows and true for MEDIA_INFO_UNKNOWN; of these codes,
		// only BUFFERING_END reaches listeners.
		if (what != MediaPlayer.MEDIA_INFO_UNKNOWN)
		{
			String sInfo;
			switch (what) {
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				sInfo = "Video track lagging";
				break;
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				sInfo = "Bad interleaving";
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				sInfo = "Metadata update";
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				sInfo = "Media not seekable";
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				LogManager.log(TAG, "Rebuffering start event received");
				sInfo = "Start Buffering";
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
				sInfo = "End Buffering";
				break;
			default:
				sInfo = "Unknown";
			}
			LogManager.error(TAG, "Media Info: " + sInfo + " Code: " + what);
			return false;						
		}
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) 
	{
		// A live stream should not end, so a completion restarts it at the current bitrate unless
		// the session is being closed.
		if (isLive())
		{
			// We should not receive this message for live streams.
			LogManager.error(TAG, "OnCompletion received for a live stream!");
			if (!mClosingPreviousSession && mMediaPlayer != null)
			{
				LogManager.log(TAG, "Trying to recover...");
				recoverPlayback();
			}
		}
		else
		{
			// VOD completion reports FINISHED only when the service already sent
			// MSG_PLAYBACK_FINISHED, and is ignored otherwise.
			mClosingPreviousSession = false;
			
			if(mMediaPlayer != null && mPlaybackFinished)
			{
				LogManager.log(TAG, "OnCompletion");
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
			}
			else
			{
				LogManager.log(TAG, "OnCompleting called but ignored");
			}
		}
	}
	
	private int calculateStartingBitrate()
	{
		int iBitrateIndex = 0;

		// An explicit index that is in range wins; otherwise HLS_STARTING_ALGORITHM_APPLE returns
		// the playlist's first variant at once, skipping the checks below, and any other setting
		// searches by threshold.
		if (mStartingBitrateIndex < 0 || mStartingBitrateIndex >= mAvailableBandwidths.length)
		{
			// Using Akamai Algorithm
			if (mInitialBitrateSelection == HLS_STARTING_ALGORITHM_APPLE && mFirstBitrateInPlaylist != -1)
			{
				return mFirstBitrateInPlaylist;
			}
			else
			{
				// We use the bitrate selection algorithm mimicking the way the Controller Algorithm works
				iBitrateIndex = 0;
				// Keeps the last variant below both the threshold and mMaxBitrate and stops at the
				// first that is not; with none, the index is 0, and 200000, 400000 and 1000000
				// with a 300000 threshold give 0.
				for (int i = 0; i < mAvailableBandwidths.length && mAvailableBandwidths[i].getBitrate() < mAkamaiStartingBitrate && mAvailableBandwidths[i].getBitrate() < mMaxBitrate; i++)
					iBitrateIndex = i;
			}
		}
		else
		{
			iBitrateIndex = mStartingBitrateIndex;
		}
		
		if (mBitrateProfileProtectionEnabled || mBitrateResolutionProtectionEnabled)
		{
			VariantItem bitrate;
	    	
			// Walks down from the pick to the first variant that passes every enabled check; if
			// none passes, the pick stands.
			for (int i = iBitrateIndex; i >= 0; i--)
	    	{
				boolean bSuccess = true;
				bitrate = mAvailableBandwidths[i];
				if(mBitrateProfileProtectionEnabled == true && isBitrateVideoCodecSupported(bitrate) == false)
				{
		        	LogManager.log(TAG, "Video Profile of the starting bitrate (bitrate: " + bitrate.getBitrate() + ") not supported. Selected bitrate profile: " + bitrate.getVideoProfile());
		        	bSuccess = false;
				}
				else if(mBitrateResolutionProtectionEnabled == true && isBitrateResolutionSupported(bitrate) == false)
				{
		        	LogManager.log(TAG, "Bitrate of the starting bitrate (bitrate: " + bitrate.getBitrate() + ") has a resolution bigger than the screen size. Video: " + bitrate.getWidth() + "x" + bitrate.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity);
		        	bSuccess = false;
				}
				
				if (bSuccess)
				{
					iBitrateIndex = i;
					break;
				}
	    	}
	    	
		}
		return iBitrateIndex;
	}
	
    private int calculateBestBitrate(int clientBandwidth)
    {
    	if (mAvailableBandwidths == null)
    	{
    		Log.e(TAG, "calculateBestBitrate - mAvailableBandwidths == null");
    	}
    	
    	int iBitrateIndex = 0;
    	// Gives the highest index whose bitrate is below the estimate, or 0 when even the lowest
    	// is not.
    	for (int i = 0; i < mAvailableBandwidths.length && mAvailableBandwidths[i].getBitrate() < clientBandwidth; i++)
    	{
    		iBitrateIndex = i;
    	}
		return iBitrateIndex;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        
        // KEEP_ASPECT_RATIO shrinks one side so the video fits inside the measured box: 1280x720
        // video in a 1000x1000 box gives 1000x562.
        if (mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO)
        {
        	if (mVideoWidth > 0 && mVideoHeight > 0) 
        	{
                if ( mVideoWidth * height  > mVideoHeight * width )
                	height = mVideoHeight * width / mVideoWidth;
                else if ( mVideoWidth * height  < mVideoHeight * width )
                	width = mVideoWidth * height / mVideoHeight;
        	}
        }
        else if (mFullscreenMode == FULLSCREEN_MODE_NONE)
        {
        	// NONE uses the video size, and the other modes keep the default measured size.
        	width = mVideoWidth;
        	height = mVideoHeight;
        }

        Log.i(TAG, "Setting size: " + width + "x" + height);
        setMeasuredDimension(width, height);
        // The surface buffer follows the measured size.
        mVideoSurfaceHolder.setFixedSize(width, height);
        Log.i(TAG, "Setting size: " + width + "x" + height);
    }
    
	static int getErrorCode(int iHttpErrorCode)
	{
		// Statuses outside 400 to 599, 0 and 200 among them, map to the network-unavailable error;
		// 403 is singled out before the range check.
		int errorCode = ERROR_NETWORK_UNAVAILABLE;
			
		if (iHttpErrorCode == 403)
			errorCode = ERROR_NETWORK_SECURITY_ISSUE;
		else if (iHttpErrorCode >= 400 && iHttpErrorCode < 600)
			errorCode = ERROR_NETWORK_RESOURCE_DONT_EXIST;
		
		return errorCode;
	}
	
	@Override
	public Boolean isBitrateSupported(int iBitrateIndex)
	{
		// Both checks apply here, whatever the protection settings are.
		if (iBitrateIndex < 0 || iBitrateIndex >= mAvailableBandwidths.length)
			return false;
		
    	VariantItem bitrate = mAvailableBandwidths[iBitrateIndex];
		return (isBitrateVideoCodecSupported(bitrate) && isBitrateResolutionSupported(bitrate));
	}
	
    private Boolean isBitrateResolutionSupported(VariantItem pBitrate)
    {
    	// Nothing is restricted until the screen density and the variant's video size are known.
    	if (mScreenDensity == 0 || pBitrate.getHeight() == 0 || pBitrate.getWidth() == 0)
    		return true;
    	
		// Only variants larger than 800x600 on a screen whose density is not DENSITY_HIGH are
		// checked, against the screen size turned to landscape; a 480x800 screen gives 800x480, so
		// a 1280x720 variant fails, while at DENSITY_HIGH it passes.
		if (mScreenDensity != DisplayMetrics.DENSITY_HIGH && (pBitrate.getWidth() > 800 || pBitrate.getHeight() > 600))
		{
	    	int iMaxWidth, iMaxHeight;
	    	if (mMaxScreenWidth > mMaxScreenHeight)
	    	{
	    		iMaxWidth = mMaxScreenWidth;
	    		iMaxHeight = mMaxScreenHeight;
	    	}
	    	else
	    	{
	    		iMaxWidth = mMaxScreenHeight;
	    		iMaxHeight = mMaxScreenWidth;
	    	}
	    	
			return pBitrate.getWidth() <= iMaxWidth && pBitrate.getHeight() <= iMaxHeight;
		}
		else
		{
			return true;
		}
    }

    private Boolean isBitrateVideoCodecSupported(VariantItem pBitrate)
    {
    	// An empty profile counts as supported; otherwise only Baseline passes.
    	return (pBitrate.getVideoProfile().length() <= 0 || pBitrate.getVideoProfile().equals("Baseline"));
    }

    @Override
	public void setAkamaiAlgorithmValue(int value)
    {
    	// Negative values are ignored.
    	if (value >=0)
    	{
    		mAkamaiStartingBitrate = value;
    	}
    }
	
    @Override
	public void mute() 
    {
		MuteHelper.mute(mMediaPlayer);
    }

    @Override
	public void unmute()
    {
    	MuteHelper.unmute(mMediaPlayer);
    }


    @Override
    public TrackGroupArray getAvailableAudioTracks() {
        // Not Implemented for Hardware Mode
        return null;
    }

	@Override
	public void switchAudioTrack(int trackIndex) {
        // Not Implemented for Hardware mode
    }

	@Override
    public int getCurrentAudioTrackIndex() {
        // Not Implemented for Hardware mode
        return 0;
    }

    @Override
    public void setVideoBufferSize(int amountOfBuffersInQueue) {
        Log.e(TAG, "The Buffer size is not modifiable for Hardware mode");
	}

	@Override
	public List<QualityLevel> getQualityLevels() {
		throw new UnsupportedOperationException("Not implemented in " + VideoPlayerViewHardware.class.getSimpleName() + " mode");
	}

	@Override
	public void setQualityLevel(int index) {
		throw new UnsupportedOperationException("Not implemented in " + VideoPlayerViewHardware.class.getSimpleName() + " mode");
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
	public long getCurrentPositionPeriod()
	{
		return 0;
	}

}
