/*
 * Runs a bound Android service that a client drives through Messenger messages, and reports
 * playback progress back to it. MSG_LOAD_MAIN_PLAYLIST loads the main playlist on a background
 * task. MSG_START_PLAY then starts mHlsClient, which is constructed with this service and feeds
 * segments back through processBuffer; they go to mNativeHelper, and once enough succeed a local
 * server is started on RTSP_PORT. The state goes from IS_STOPPED to IS_MAIN_PLAY_LIST_OBTAINED to
 * IS_WAITING_FOR_START to IS_PLAYING, and stop returns it to IS_STOPPED. Seek state is shared
 * between the handler and processBuffer under mProcessingLock, and a self-reposting
 * MSG_UPDATE_PLAYBACK_INFO reports queue, bandwidth and end-of-playback every second.
 */
package com.akamai.amp.media.hls;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;

import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the MemoryBufferProcessor callbacks (processBuffer, setLastErrorCode,
 * forceBufferProcessing and the getters) for the segment client built below with this instance.
 */
public class AkamaiHLSService extends Service implements MemoryBufferProcessor {

	
	private static final String TAG = "Android SDK HW - Service";
	
	//message types exchanged with the client
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    /**
     * Carries the playlist URL under HSL_SERVER_URL_KEY and a start position under
     * START_POSITION_KEY; the reply is MSG_MAIN_PLAYLIST_IS_LOADED.
     */
    public static final int MSG_LOAD_MAIN_PLAYLIST = 3;
    public static final int MSG_MAIN_PLAYLIST_IS_LOADED = 4;
    /**
     * arg1 is the bandwidth to start with; the reply MSG_PLAY_IS_STARTED has a STREAM_RESULT_*
     * value in arg1 and the DVR length or duration in arg2.
     */
    public static final int MSG_START_PLAY = 5;
    public static final int MSG_PLAY_IS_STARTED = 6;
    public static final int MSG_STOP_SERVER = 7;
    public static final int MSG_QUEUED_SEGMENTS = 8;	
    public static final int MSG_UPDATE_PLAYBACK_INFO = 9;
    public static final int MSG_PLAYER_SEEK = 10;
    public static final int MSG_SEEK_SUCCEEDED = 11;
    public static final int MSG_PLAYER_PAUSED = 12;
    public static final int MSG_PLAYER_RESUMED = 13;
    public static final int MSG_BANDWIDTH_INFO = 14;
    public static final int MSG_SWITCH_BITRATE = 15;
    public static final int MSG_GET_POSITION_REQUEST = 16;
    public static final int MSG_GET_POSITION_RESULT = 17;
    public static final int MSG_SWITCH_BITRATE_SUCCEEDED = 18;
    public static final int MSG_PLAYBACK_FINISHED = 19;
    public static final int MSG_RESUME_SUCCEEDED = 20;
    public static final int MSG_NETSESSION_MODE = 21;
    public static final int MSG_PLAYBACK_ERROR = 22;
    public static final int MSG_SEGMENT_DOWNLOADED = 23;
    
    /**
     * Bundle keys shared with the client, so their string values must match on both sides.
     */
    public static final String HSL_SERVER_URL_KEY = "HlsServerUrl";
    public static final String BYTES_LEN_POSITION_KEY = "BytesLenPositionKey";
    public static final String BUFFERS_TO_DOWNLOAD_POSITION_KEY = "BuffersToDownloadPositionKey";
    public static final String START_POSITION_KEY = "StartPositionKey";
    public static final String STARTOFFSET_POSITION_KEY = "StartOffsetPositionKey";
    public static final String DATE_POSITION_KEY = "DatePositionKey";
    public static final String DVR_POSITION_KEY = "DVRPositionKey";
    public static final String SEGMENT_DOWNLODED_URL_KEY = "SegmentDownloadedUrlKey";
    public static final String SEGMENT_DOWNLODED_DATA_KEY = "SegmentDownloadedDataKey";

    
    public static final String CURRENT_SEGMENT_URL_KEY = "CurrentSegmentUrlKey";
    public static final String LAST_PTS_POSITION_KEY = "LastPtsPositionKey";
    
    
    /**
     * Sent in arg1 of MSG_PLAY_IS_STARTED; STREAM_RESULT_IS_ERROR is used both for a start in the
     * wrong state and for a failed server start.
     */
    public static final int STREAM_RESULT_IS_LIVE_STREAM = 0;
	public static final int STREAM_RESULT_IS_VOD_STREAM = 1;
	public static final int STREAM_RESULT_IS_ERROR = -1;
    
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the service, which is also where the update messages below are posted.
     */
    final IncomingHandler mIncomingHandler = new IncomingHandler();
    final Messenger mMessenger = new Messenger(mIncomingHandler); //messenger for handling messages
    
    private NativeHelper mNativeHelper = new NativeHelper();
    private HlsClient mHlsClient = new HlsClient(this);
    
    private enum ServerState {
    	IS_STOPPED,
    	IS_MAIN_PLAY_LIST_OBTAINED,
    	IS_WAITING_FOR_START,
    	IS_PLAYING, 
    	IS_STOPPING
    }

    /**
     * Null until MSG_REGISTER_CLIENT arrives; every send path checks it and silently drops the
     * message while it is null.
     */
    private Messenger mClient = null; // Keeps reference to the MediaClient
    
    /**
     * Defaults to -1, is set on each playlist load and is passed to mHlsClient.start on
     * MSG_START_PLAY.
     */
    private int mStartPosition = -1;
	/**
	 * Number of successfully processed segments counted before the server starts: with 1, the
	 * first good segment only moves mSamplesInCache from 0 to 1, and the second starts the server.
	 */
	public static final int CACHE_SIZE = 1;
    private int mSamplesInCache = 0;
    private int mBuffersProcessed = 0;
    private ServerState mServerState = ServerState.IS_STOPPED;
    
    private SeekResult mSeekResult = null;
    private boolean mSeekingPending = false;
    private Time mPauseTime = new Time();
    private int mStreamDuration = 0;
    
    /**
     * -1 means no post-seek countdown is running; it is set to 3 on the first segment processed
     * after a seek.
     */
    private int mSamplesAfterSeeking = -1;
    /**
     * Stops MSG_PLAYBACK_FINISHED from repeating every second; it is cleared on start and after a
     * successful seek.
     */
    private boolean mFinishedEventSent = false;
    private int mLastHTTPErrorCode;
    
    private final Lock mProcessingLock = new ReentrantLock();
    
    public static final int RTSP_PORT = 7655;
    /**
     * Starts at -1 so the first non-zero bandwidth is always reported.
     */
    private int mLastClientBandwidthReported = -1;
    private int mNetSessionMode = 0;
    
    /**
     * Only NO_ERROR and MAIN_PLAYLIST_LOAD_ERROR are written by this class, in arg1 of
     * MSG_MAIN_PLAYLIST_IS_LOADED.
     */
    public static final int NO_ERROR = 0;
    public static final int MAIN_PLAYLIST_LOAD_ERROR = 1;
    public static final int INVALID_SERVER_STATE_ERROR = 2;
    public static final int PROCESSING_BUFFER_ERROR = 3;
   
    
    public AkamaiHLSService() {
    }
    
    class IncomingHandler extends Handler { 
    	/**
    	 * Sends the new bitrate in arg1 and the VOD seek offset in arg2, or -1 for live streams.
    	 */
    	private void notifyBitrateChangeSucceeded(int bitrate, int seekOffset) {
    		
    		AkamaiHLSService.this.sendMessageToClient(MSG_SWITCH_BITRATE_SUCCEEDED, bitrate, seekOffset);
    	}
    	
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case MSG_REGISTER_CLIENT:
	            	// A second registration replaces the first client; only one client gets
	            	// replies.
	            	LogManager.log(TAG, "New client connected" + String.valueOf(AkamaiHLSService.this.mClient));
	            	AkamaiHLSService.this.mClient = msg.replyTo;
	                break;
	            case MSG_UNREGISTER_CLIENT:
	            	LogManager.log(TAG, "MSG_UNREGISTER_CLIENT");
	            	AkamaiHLSService.this.mClient = null;
	            	// Unregistering also tears down playback and frees client resources.
	            	AkamaiHLSService.this.stop(true);
	                break;
	            case MSG_LOAD_MAIN_PLAYLIST: //client asks to load main playlist
	            	// A load during an active session first stops it, so a reload always starts
	            	// from IS_STOPPED.
	            	if (AkamaiHLSService.this.mServerState != ServerState.IS_STOPPED) {	            		
	            		LogManager.log(TAG, "MSG_LOAD_MAIN_PLAYLIST: Invalid service state: " + AkamaiHLSService.this.mServerState);
	            		AkamaiHLSService.this.stop(true);
	            	}
	            	
	            	final String url = msg.getData().getString(HSL_SERVER_URL_KEY);
	            	mStartPosition = msg.getData().getInt(START_POSITION_KEY);
	            	final MainPlaylistLoader mpl = new MainPlaylistLoader(AkamaiHLSService.this);
	                // The state stays IS_STOPPED until onPostExecute reports success, so a
	                // MSG_START_PLAY sent before then gets an error reply.
	                mpl.execute(url);
	                break;
	                
	            case MSG_START_PLAY: {
	            	
	            	// After any stop the state is IS_STOPPED, so starting again needs a new
	            	// playlist load first.
	            	if (AkamaiHLSService.this.mServerState != ServerState.IS_MAIN_PLAY_LIST_OBTAINED) {
	            		//ignore request as player is not ready for playing
	            		AkamaiHLSService.this.sendMessageToClient(MSG_PLAY_IS_STARTED, STREAM_RESULT_IS_ERROR, 0);
	            		return;
	            	}

	            	
	                final int bandwidth = msg.arg1;	                

	                mServerState = ServerState.IS_WAITING_FOR_START;

	                AkamaiHLSService.this.mHlsClient.start(bandwidth, -1, -1, mStartPosition, true);
	                // Per-session counters are cleared so the cache count, processed count and
	                // finished notice start fresh for this playback.
	                AkamaiHLSService.this.mSamplesAfterSeeking = -1;
	                AkamaiHLSService.this.mFinishedEventSent = false;
	                AkamaiHLSService.this.mLastHTTPErrorCode = 0;
	                AkamaiHLSService.this.mSamplesInCache = 0;
	                AkamaiHLSService.this.mBuffersProcessed = 0;
	                
	                break;
	            }	            
	            case MSG_STOP_SERVER: {
	            	AkamaiHLSService.this.stop(true);
	                break;
	            }

	            case MSG_UPDATE_PLAYBACK_INFO: {
	            	if (AkamaiHLSService.this.mClient == null)
	            		break;
	            	
            		// Each update reposts itself after 1000 ms; the loop ends once mClient is
            		// null, because the check above breaks before reposting.
            		final Message msgUpdate = obtainMessage(MSG_UPDATE_PLAYBACK_INFO);
    		    	final int clientBandwidth = AkamaiHLSService.this.getClientBandwidth();
            		sendMessageDelayed(msgUpdate, 1000);

        			notifyNumberOfPendingBuffers(getBuffersInQueue(), getBuffersProcessed(), AkamaiHLSService.this.mHlsClient.getNumberOfSegmentsInQueue());
        			AkamaiHLSService.this.notifyClientBandwidth(clientBandwidth);
        			
        			// Finished is reported only when the native side says playback is done and the
        			// client has no segments left to download.
        			if (AkamaiHLSService.this.mNativeHelper.isPlaybackFinished() && AkamaiHLSService.this.mHlsClient.getNumberOfSegmentsInQueue() == 0) {
        				AkamaiHLSService.this.notifyPlaybackFinished();
        			}
            		
		            break;
	            }
	            case MSG_PLAYER_SEEK: {
	            	final int position = msg.arg1;
	            	LogManager.log(TAG, "MSG_PLAYER_SEEK: " + position);
	            	AkamaiHLSService.this.seek(position);
	            	break;
	            }	            
	            case MSG_PLAYER_PAUSED: {	            	
	            	LogManager.log(TAG, "MSG_PLAYER_PAUSED");
	            	// Pauses outside IS_PLAYING are ignored, so mPauseTime and mStreamDuration
	            	// keep their older values.
	            	if (AkamaiHLSService.this.mServerState !=  ServerState.IS_PLAYING)
	            		break;

	            	AkamaiHLSService.this.mPauseTime.setToNow();
	            	AkamaiHLSService.this.mStreamDuration = AkamaiHLSService.this.mHlsClient.getDuration();
	            	
	            	// For live streams the native side is paused explicitly only when
	            	// Utils.isAndroid30_orAbove() returns false; the resume case mirrors this.
	            	if (AkamaiHLSService.this.mHlsClient.isLive()) {
		            	if (!Utils.isAndroid30_orAbove()) {
		            		LogManager.log(TAG, "Forcing pause");
		            		AkamaiHLSService.this.mNativeHelper.forcePause();
		            	}	            			
	            	}
	            	
	            	break;
	            }
	            case MSG_PLAYER_RESUMED: {
	            	LogManager.log(TAG, "MSG_PLAYER_RESUMED");
	            	final Time now = new Time();
	            	now.setToNow();
	            	
	            	// Elapsed pause in whole seconds, used only for the log line; the resume is
	            	// acknowledged whatever its length.
	            	final long difference = (now.toMillis(true) - AkamaiHLSService.this.mPauseTime.toMillis(true)) / 1000;
	            	LogManager.log(TAG, "Paused during " + difference + " second, less then " + AkamaiHLSService.this.mStreamDuration + ". Continue from last position");
	            	
	            	AkamaiHLSService.this.sendMessageToClient(MSG_RESUME_SUCCEEDED, 0, 0);
	            	
	            	if (AkamaiHLSService.this.mHlsClient.isLive()) {	            		
		            	if (!Utils.isAndroid30_orAbove()) {
		            		LogManager.log(TAG, "Forcing resuming");
		            		AkamaiHLSService.this.mNativeHelper.forceResume();
		            	}	            			
	            	}
	            	
	            	break;
	            }	            
	            case MSG_NETSESSION_MODE: {
	            	LogManager.log(TAG, "Changing netsession mode to: " + msg.arg1);
	            	// Stored only and read back through getNetsessionMode.
	            	AkamaiHLSService.this.mNetSessionMode = msg.arg1;
	            	break;
	            }
	            case MSG_SWITCH_BITRATE: {
	            	LogManager.log(TAG, "MSG_SWITCH_BITRATE");
	            	// A bitrate switch records where playback is, tells the client, stops without
	            	// freeing resources and restarts the client at the bitrate in arg1.
	            	final PlayingSegmentInfo playInfo = new PlayingSegmentInfo();
            		String currentPlayingSegmentPath = null;
            		if (AkamaiHLSService.this.mNativeHelper.getCurrentPosition(playInfo) == 0) {
            			currentPlayingSegmentPath = playInfo.path;
            		}
            		
            		LogManager.log(TAG, "Current playing path: " + currentPlayingSegmentPath);
            		
            		int playAfterSegment = -1;
            		
            		if (currentPlayingSegmentPath != null) {
            			// When no path is known, playAfterSegment stays -1 and start gets -2; for
            			// a segment with sequence 120 it gets 119.
            			playAfterSegment = AkamaiHLSService.this.mHlsClient.getMediaSequenceForSegment(currentPlayingSegmentPath);
            		}
            		
            		int startPosition = -1;
	            	PositionResult positionRes = getPosition();	            	
	            	
	            	
	            	// getPosition returns null outside IS_PLAYING, so a switch while waiting to
	            	// start passes -1 for live and offset 0 for VOD.
	            	if (AkamaiHLSService.this.mHlsClient.isLive()) {
	            		if (positionRes != null) {
	            			startPosition = positionRes.getPositionInDVR();
	            		}
	            		notifyBitrateChangeSucceeded(msg.arg1, -1);
	            	} else {	            		
	            		int seekPosition = 0;
	            		if (positionRes != null) {
	            			seekPosition = positionRes.getPositionInDVR();
	            		}
	            		notifyBitrateChangeSucceeded(msg.arg1, seekPosition);
	            	}
	                
            		// stop(false) also drops any pending seek and resets the cache counter, so the
            		// restarted session caches again before serving.
            		AkamaiHLSService.this.stop(false);

	                
	                mServerState = ServerState.IS_WAITING_FOR_START;
	                // The state is set before start, overriding the IS_STOPPED that stop left, so
	                // processBuffer accepts the new segments.
	                AkamaiHLSService.this.mHlsClient.start(msg.arg1, playAfterSegment - 1, startPosition, -1, AkamaiHLSService.this.mHlsClient.isPlayingPrimary());
	                
	                LogManager.log(TAG, "Switch command managed properly");
	            	break;
	            }
	            case MSG_GET_POSITION_REQUEST: {
	            	// Live answers carry a DVR position and a wall-clock time; VOD answers carry a
	            	// start offset; both carry the current segment path, which may be null.
	            	final Message msgAnswer = Message.obtain(null, MSG_GET_POSITION_RESULT);
	            	final Bundle bAnswer = new Bundle();
	            	
	            	String currentPlayingSegmentPath = null;
	            	int startPositionOffset = 0;
	            	
	            	final PlayingSegmentInfo playInfo = new PlayingSegmentInfo();
	            	if (AkamaiHLSService.this.mNativeHelper.getCurrentPosition(playInfo) == 0) {
	            			currentPlayingSegmentPath = playInfo.path;
	            	}
	            	
	            	if (AkamaiHLSService.this.mHlsClient.isLive()) {	            		
	            		final PositionResult positionRes = getPosition();	            	
		            	
		            	Date positionDate;
		            	// Without a position, the answer falls back to mStreamDuration, which is
		            	// set only at the last pause and is 0 before any, and to the current time.
		            	if (positionRes == null) {
		            		positionDate = new Date();	            		
		            		bAnswer.putInt(DVR_POSITION_KEY, AkamaiHLSService.this.mStreamDuration);
		            		bAnswer.putLong(DATE_POSITION_KEY, positionDate.getTime());
		            	} else {
		            		positionDate = positionRes.getPositionAsDate();
		            		if (positionDate == null) {
		            			positionDate = new Date();
		            		}
		            		
		            		bAnswer.putInt(DVR_POSITION_KEY, positionRes.getPositionInDVR() );
		            		bAnswer.putLong(DATE_POSITION_KEY, positionDate.getTime());
		            	}	            		
	            	} else {
	            		startPositionOffset = AkamaiHLSService.this.getTempStartPositionOffset();
	            		bAnswer.putInt(STARTOFFSET_POSITION_KEY, startPositionOffset);
	            	}    
	            	
	            	bAnswer.putString(CURRENT_SEGMENT_URL_KEY, currentPlayingSegmentPath);
	            	
	            	msgAnswer.setData(bAnswer);
	            	
	            	try {
	            		// With no client the answer is dropped; nothing is retried.
	            		if (AkamaiHLSService.this.mClient != null)	            		
	            			AkamaiHLSService.this.mClient.send(msgAnswer);
	            	} catch (final RemoteException e) {
	            		LogManager.error(TAG, "Failed to send MSG_GET_POSITION_RESULT message to the client");
	            	}
	            	
	            	break;
	            }
	            default:
	                super.handleMessage(msg);
	                break;
            }
        }
    }
    
    
    
    private int getTempStartPositionOffset() {
    	return AkamaiHLSService.this.mHlsClient.getTempStartPositionOffset();
	}

	/**
	 * doInBackground runs off the main thread and onPostExecute runs on it, so state changes from
	 * the result happen on the same thread as the handler.
	 */
	private class MainPlaylistLoader extends AsyncTask<String, Void, VariantItem[]> {
    	private AkamaiHLSService mService;

    	public MainPlaylistLoader(final AkamaiHLSService service) {
    		this.mService = service;
    	}

    	@Override
		protected VariantItem[] doInBackground(final String... params) {
    		final String url = params[0];
    		
    		return this.mService.loadMainPlaylist(url);
    	}
    	 
        /** The system calls this to perform work in the UI thread and delivers
          * the result from doInBackground() */
        @Override
        protected void onPostExecute(final VariantItem[] result) {
        	LogManager.log(TAG, "onPostExecute");
        	       	
        	// A null result means the load failed and is reported as MAIN_PLAYLIST_LOAD_ERROR.
        	this.mService.sendMainPlaylistLoadedResult(result);
            super.onPostExecute(result);
        }
    }
    
    @Override
    public void setLastErrorCode(final int errorCode, int lastHTTPErrorCode) {
    	mLastHTTPErrorCode = lastHTTPErrorCode;
		sendMessageToClient(MSG_PLAYBACK_ERROR, lastHTTPErrorCode, errorCode);
	}
    
    @Override
    public int getBuffersInQueue() {
    	return mNativeHelper.getBuffersInQueue();
    }
    
    public int getBuffersProcessed() {
    	return mBuffersProcessed;
    }
    
    @Override
    public boolean forceBufferProcessing() {
		return mSeekResult != null;
	}
    
	public int getClientBandwidth() {
    	return mHlsClient.getClientBandwidth();
    }
	
	/**
	 * Returns true when no client is registered, so callers treat 'nothing to send' as delivered;
	 * false means only that send threw RemoteException.
	 */
	private boolean sendMessageToClient(final int type, final int arg1, final int arg2) {
    	boolean res = true;
    	if (mClient != null) {
    		final Message msg = Message.obtain(null, type);
        	msg.arg1 = arg1;
        	msg.arg2 = arg2;
            try {
            	mClient.send(msg);
            } catch (final RemoteException e) {
            	LogManager.error(TAG, "Failed to send message to the client");
              e.printStackTrace();
              res = false;
            }
    	}
    	return res;
    }
	
	/**
	 * Same contract as above, but sends a segment URL and its bytes in a Bundle instead of two
	 * ints.
	 */
	private boolean sendMessageToClient(final int type, final String url, final byte[] data) {
    	boolean res = true;
    	if (mClient != null) {
    		final Message msg = Message.obtain(null, type);
    		final Bundle messageData = new Bundle();
    		messageData.putString(SEGMENT_DOWNLODED_URL_KEY, url);
			messageData.putByteArray(SEGMENT_DOWNLODED_DATA_KEY, data);
			
    		msg.setData(messageData);
            try {
            	mClient.send(msg);
            } catch (final RemoteException e) {
            	LogManager.error(TAG, "Failed to send message to the client");
              e.printStackTrace();
              res = false;
            }
    	}
    	return res;
    }
	
	private void seek(final int position) {
		
		// This holds mProcessingLock so processBuffer never sees mSeekResult and mSeekingPending
		// out of step.
		mProcessingLock.lock();
		// A null result marks a failed seek and triggers the fallback to position 0 below.
		mSeekResult = this.mHlsClient.seekTo(position);
		LogManager.log(TAG, "Seek result is null: " + (mSeekResult == null));
		if (mSeekResult != null)
			mSeekingPending = true;
		else {
			LogManager.log(TAG, "Error while seeking. Going to the start of the playback");
			// Falling back to position 0 ends the recursion after one level. The nested call can
			// take mProcessingLock again because a ReentrantLock may be re-acquired by the thread
			// that holds it.
			if (position != 0) //we do not call this method again in order to exclude infinite loop
				seek (0);
		}
		mProcessingLock.unlock();
		
		
	}
	
	private void notifyClientBandwidth(final int clientBandwidth) {
		// Reports are skipped when the value is 0 or unchanged since the last report.
		if (mClient == null || clientBandwidth == mLastClientBandwidthReported || clientBandwidth == 0) {
			return;
		}
		
		final Bundle b = new Bundle();
    	final Message msg = Message.obtain(null, MSG_BANDWIDTH_INFO, clientBandwidth, 0);
    	b.putLong(BYTES_LEN_POSITION_KEY, this.mHlsClient != null ? this.mHlsClient.getNumberOfBytesDownloaded() : 0);
    	msg.setData(b);
	    try {
	    	mClient.send(msg);
	    } catch (final Exception e) {
	    	LogManager.error(TAG, "Error sending messsage. notifyClientBandwidth");
	    	e.printStackTrace();
	    }
	    
	    // Recorded even when the send failed, so that value is not resent until the bandwidth
	    // changes.
	    this.mLastClientBandwidthReported = clientBandwidth;
		
	}
	
	private void notifyPlaybackFinished() {
		
		if (mClient == null || mFinishedEventSent) {
			return;
		}
		
		mFinishedEventSent = true;
		// arg1 carries the last HTTP error code, 0 if none was seen since start.
		sendMessageToClient(MSG_PLAYBACK_FINISHED, mLastHTTPErrorCode, 0);
		
	}
	
	/**
	 * arg1 is the native queue size, arg2 the processed count, and the Bundle adds the number of
	 * segments to download and the last PTS.
	 */
	public void notifyNumberOfPendingBuffers(final int buffers_in_queue, final int buffers_processed, final int buffers_to_be_downloaded) {
		if (this.mClient == null)
			return;
		
		final Bundle b = new Bundle();
    	final Message msg = Message.obtain(null, MSG_QUEUED_SEGMENTS, buffers_in_queue, buffers_processed);
    	b.putInt(BUFFERS_TO_DOWNLOAD_POSITION_KEY, buffers_to_be_downloaded);
    	b.putLong(LAST_PTS_POSITION_KEY, this.mNativeHelper.getLastPTS());
    	msg.setData(b);
	    try {
	    	this.mClient.send(msg);
	    } catch (final Exception e) {
	    	LogManager.error(TAG, "Error sending messsage. sendNumberOfQueuedSegments");
	    	e.printStackTrace();
	    }
		
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		// All client traffic therefore arrives through IncomingHandler.
		return mMessenger.getBinder();
	}
	
	@Override
	public boolean onUnbind(final Intent intent) {
		// Unbinding ends playback and the service; returning false means onRebind will not be
		// called.
		this.stop(true);
		this.stopSelf();
		return false;
	}

	/**
	 * Called by MainPlaylistLoader on its background thread.
	 */
	public VariantItem[] loadMainPlaylist(final String url) {
		return this.mHlsClient.loadMainPlaylist(url);
	}
	
	public void sendMainPlaylistLoadedResult(final VariantItem[] result) {
		final Message msgAnswer = Message.obtain(null, MSG_MAIN_PLAYLIST_IS_LOADED);
		
		if (result != null) {
			msgAnswer.arg1 = NO_ERROR;
			final Bundle b = new Bundle();
			b.putParcelableArray("Bandwidths", result);
			msgAnswer.setData(b);
			
			// The state changes even when no client is registered; only a failed send sets it back
			// to IS_STOPPED.
			this.mServerState = ServerState.IS_MAIN_PLAY_LIST_OBTAINED;
			
		} else {
			msgAnswer.arg1 = MAIN_PLAYLIST_LOAD_ERROR;
			msgAnswer.arg2 = this.mHlsClient.getLastHttpErrorCode();
		}
		
		
		if (mClient != null) {
			try {
				mClient.send(msgAnswer);
			} catch (final RemoteException e) {
				LogManager.error(TAG, "Failed to send MSG_MAIN_PLAYLIST_IS_LOADED message to the client");
				mServerState = ServerState.IS_STOPPED;
			}
		}
	}
	
	@Override
	public boolean processBuffer(String url, byte[] data, final int bitrate, boolean lastSegment, final boolean forceFormatChange, final int segmentPosition, 
			final int segmentOffset, final boolean segmentAfterSeek) {
		
		// Every segment is forwarded to the client first, even when it is not processed further.
		sendMessageToClient(MSG_SEGMENT_DOWNLOADED, url, data);
		
		if (this.mServerState != ServerState.IS_PLAYING &&
				this.mServerState != ServerState.IS_WAITING_FOR_START) {
			// Outside IS_PLAYING and IS_WAITING_FOR_START (for example during stop) segments are
			// refused with false.
			return false;
		}
		
		this.mProcessingLock.lock();
		if (mSeekResult != null)
			LogManager.log(TAG, "Seeking pending: " + mSeekingPending + ".  SegmentUrl: " + mSeekResult.SegmentUrl + " . url: " + url);

		// While a seek is pending, segments other than the target (compared case-insensitively)
		// are skipped but reported as handled with true.
		if (this.mSeekingPending && this.mSeekResult != null && !mSeekResult.SegmentUrl.equalsIgnoreCase(url)) {
			LogManager.log(TAG, "Seeking pending. No processing segment: " + url);
			this.mProcessingLock.unlock();
			return true;
		}
		
		LogManager.log(TAG, "Samples in cache: " + this.mSamplesInCache + " Next Url: " + url + " - State: " + this.mServerState);
		final int PROCESS_RETRIES = 3;
		
		int processRetries = 0;
		int res = 0;
		
		
		LogManager.log(TAG, "Process buffer. Size: " + data.length);
		
		// This makes up to three attempts, 200 ms apart, all while holding mProcessingLock. A
		// failing segment can therefore block seek for about 600 ms.
		while (processRetries < PROCESS_RETRIES) { 
			// The pending-seek flag is passed to the native side with each segment.
			res = this.mNativeHelper.processSegment(url, data, this.mSeekingPending);
			if (res != 0) {
				LogManager.log(TAG, "Error processing the segment! Retries: " + processRetries);
				processRetries++;
				try {
					Thread.sleep(200);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (processRetries > 0) {
					LogManager.log(TAG, "Recovered from error!");
				}
				break;
			}
		}

		
		if (res == 0) {
			this.mBuffersProcessed++;
			
			// Returning early here delays the server start until CACHE_SIZE segments have been
			// processed.
			if (this.mSamplesInCache < CACHE_SIZE) {
				this.mSamplesInCache++;
				this.mProcessingLock.unlock();
				return true; //force processing of the next segments, no more then CACHE_SIZE
			}
			
			if (this.mServerState == ServerState.IS_WAITING_FOR_START) {
				LogManager.log(TAG, String.format("Starting Server. Port: %d, Duration: %d seconds", RTSP_PORT, this.mHlsClient.getDuration()));
				// A duration of 0 is passed for live streams.
				res = this.mNativeHelper.startServer(RTSP_PORT, this.mHlsClient.isLive() ? 0 : this.mHlsClient.getDuration());
				int startResult = STREAM_RESULT_IS_ERROR;
				int seekOffset = 0;
				// If the server fails to start, the state stays IS_WAITING_FOR_START, so the next
				// good segment tries again, and this call returns false because res now holds the
				// start result.
				if (res == 0) {
					this.mServerState = ServerState.IS_PLAYING;
					if (this.mHlsClient.isLive()) {
						startResult = STREAM_RESULT_IS_LIVE_STREAM;
						seekOffset = this.mHlsClient.getDVRLength();
					} else {
						startResult = STREAM_RESULT_IS_VOD_STREAM;
						seekOffset = this.mHlsClient.getDuration();
					}
					
				}
				
				LogManager.log(TAG, "Sending start command to the media client. Result: " + startResult);
				sendMessageToClient(MSG_PLAY_IS_STARTED, startResult, seekOffset);
				
				// Begins the once-a-second update loop; it is posted whatever the start result
				// was.
				final Message msgUpdate = this.mIncomingHandler.obtainMessage(MSG_UPDATE_PLAYBACK_INFO);
		    	this.mIncomingHandler.sendMessageDelayed(msgUpdate, 1000);
				
			} else { //player is already started
								
				// Countdown trace: the target segment sets 3 and decrements to 2, the next two
				// reach 1 and 0, and the third segment sends MSG_SEEK_SUCCEEDED, unless the
				// download queue empties sooner.
				if (this.mSeekingPending) {
					LogManager.log(TAG, "Seeking pending. Setting cache size: 1");
					this.mSamplesAfterSeeking = 3;
					this.mSeekingPending = false;
				}
				
				if (this.mSamplesAfterSeeking > 0) {
					this.mSamplesAfterSeeking--;
				}
				
				if (mSeekResult != null &&
					(mSamplesAfterSeeking == 0 || this.mHlsClient.getNumberOfSegmentsInQueue() == 0)
					){
					mSamplesAfterSeeking = -1;
					LogManager.log(TAG, "Restarting playback after a seeking operation");
					// The seek is cleared only if the send is reported as delivered; otherwise,
					// with the counter back at -1, it is retried only when the download queue is
					// empty.
					if (sendMessageToClient(MSG_SEEK_SUCCEEDED, this.mSeekResult.Offset, 0)) {
						this.mSeekResult = null;
						this.mFinishedEventSent = false;
					}
					
				}
			}
		} else { //still error in processing
			LogManager.error(TAG, "Failed to process the media segment");
			// After all retries failed, the client gets MSG_PLAYBACK_ERROR with
			// ERROR_TS_SEGMENT_INVALID and the last HTTP code.
			this.setLastErrorCode(VideoPlayerView.ERROR_TS_SEGMENT_INVALID, mLastHTTPErrorCode);
		}
		
		this.mProcessingLock.unlock();
		
		return res == 0 ? true : false;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * This resets the cache counter, so the next start again caches one segment before starting
	 * the server, and drops a pending seek.
	 */
	private void stop(final boolean freeResources) {
		// Always true, so every stop also stops the native server.
		final boolean stopRtspServer = true;

		// IS_STOPPING makes processBuffer refuse segments while the client and server shut down.
		mServerState = ServerState.IS_STOPPING;
		
		
		if (this.mHlsClient != null) {
			// freeResources is false only on the bitrate-switch path, which restarts the same
			// client right away.
			this.mHlsClient.stop(freeResources);
		}
		
		if (stopRtspServer) {
			this.mNativeHelper.stopServer();
		}
		this.mSamplesInCache = 0;
		this.mBuffersProcessed = 0;
		// A seek still pending belongs to the stopped playback; left set, it would drop every
		// segment of the next one.
		mProcessingLock.lock();
		mSeekResult = null;
		mSeekingPending = false;
		mProcessingLock.unlock();

		mServerState = ServerState.IS_STOPPED;
	}
	
	/**
	 * Returns null unless the server is playing and the native side reports a position; otherwise
	 * it maps that segment path and offset through mHlsClient.
	 */
	private PositionResult getPosition() {
		PositionResult positionRes = null;
		if (this.mServerState == ServerState.IS_PLAYING) {
			final PlayingSegmentInfo info = new PlayingSegmentInfo();
        	final int res = this.mNativeHelper.getCurrentPosition(info);
			
			if (res == 0) {
				positionRes = this.mHlsClient.getPosition(info.path, info.offset);
			}
		}
		
		return positionRes;
    }

	
	@Override
	public int getNetsessionMode() {
		return mNetSessionMode;
	}
	
	@Override
	public int getBandwidth() {
		// Always reports 0; it does not use getClientBandwidth.
		return 0;
	}
	
	
}
