/*
 * Provides an abstract video view on top of GLSurfaceView that holds the playback state, event
 * dispatch, audio-focus handling and ad bookkeeping shared by concrete players, and leaves the
 * actual engine operations abstract. Subclasses report state changes through fireEvent. fireEvent
 * posts the event type to a main-thread Handler, which drives the progress bar, license notice and
 * tracker. It then calls every registered IPlayerEventsListener synchronously, registers or
 * unregisters a becoming-noisy receiver, and signals the optional error beacon. Audio focus is
 * requested when playback, a resume or an ad starts, and abandoned on stop, pause, backgrounding,
 * finish and ad end. The focus listener pauses, resumes, ducks or mutes through the abstract
 * methods. Ad callbacks keep the ad count and the latest ad so that ALL_PLAYBACK_COMPLETED fires
 * once, either at content end or after the last postroll.
 */
package com.akamai.amp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.ads.AlternativeTimelineListener;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.TimelineData;
import com.akamai.amp.config.Config;
import com.akamai.amp.downloader.OfflineStreamKeyProvider;
import com.akamai.amp.media.audio.AudioFocusManager;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.errors.IErrorBeacon;
import com.akamai.amp.media.errors.IErrorsReporter;
import com.akamai.amp.media.exowrapper2.SideloadedCaptionsData;
import com.akamai.amp.media.hls.LRUCache;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.tracker.AMPTracker;
import com.akamai.amp.tracker.AkamaiEvent;
import com.akamai.amp.utils.AbortListener;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.akamai.exoplayer2.source.TrackGroupArray;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract public class VideoPlayerView extends GLSurfaceView implements IMuteable, IAdsComponentListener {

    /**
     * Sentinel -1 values for metrics the engine has not measured; the base getFPS returns -1.0 and
     * getCurrentBitrate returns -1, which is why isCurrentBitrateNotReported is true unless a
     * subclass overrides it.
     */
    public static final int FPS_NOT_REPORTED = -1;
    public static final int BANDWIDTH_NOT_REPORTED = -1;
    public static final int BITRATE_NOT_REPORTED = -1;

    private static final String TAG = "VideoPlayerView";

    public static final int MEDIA_VIDEO_QUALITY_LOW = 0;
    public static final int MEDIA_VIDEO_QUALITY_MEDIUM = 1;
    public static final int MEDIA_VIDEO_QUALITY_HIGH = 2;
    public static final int MEDIA_VIDEO_QUALITY_AUTO = 3;
    public static final int MEDIA_REBUFFERING_MODE_MANUAL = 0;
    public static final int MEDIA_REBUFFERING_MODE_AUTOMATIC = 1;
    public static final int NETSESSION_MODE_DISABLED = 0;
    public static final int NETSESSION_MODE_ALLOWED = 1;
    public static final int NETSESSION_MODE_REQUIRED = 2;
    /**
     * Fullscreen modes start at 1, and isFullScreen only tests against FULLSCREEN_MODE_NONE, so
     * the default mFullscreenMode of KEEP_ASPECT_RATIO already counts as fullscreen.
     */
    public static final int FULLSCREEN_MODE_NONE = 1;
    public static final int FULLSCREEN_MODE_KEEP_ASPECT_RATIO = 2;
    public static final int FULLSCREEN_MODE_TOTAL = 3;
    public static final int DROP_WRONG_TIMESTAMP_PACKETS_NEVER = 0;
    public static final int DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD = 1;
    public static final int DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS = 2;
    public static final int HLS_STARTING_ALGORITHM_AKAMAI = 0;
    public static final int HLS_STARTING_ALGORITHM_APPLE = 1;
    @Deprecated public static final String VERSION = "9.0.5";
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_NETWORK_UNAVAILABLE = 1;
    public static final int ERROR_NETWORK_RESOURCE_DONT_EXIST = 2;
    public static final int ERROR_NETWORK_SECURITY_ISSUE = 3;
    public static final int ERROR_FORMAT_UNKNOWN = 4;
    public static final int ERROR_RESOURCES_ISSUE = 5;
    public static final int ERROR_TS_SEGMENT_INVALID = 6;
    /**
     * Evaluates to 7, one past ERROR_TS_SEGMENT_INVALID, so codes built by adding to it never
     * collide with the generic codes 0 to 6.
     */
    public static final int EXO2_ERROR_BASE = ERROR_TS_SEGMENT_INVALID + 1;
    /**
     * Set together by sendAbortRequest; abortPlayback() calls abortListener without a null check,
     * so a request must have been sent before it runs.
     */
    protected AbortListener abortListener;
    protected boolean abortPlayback;
    private Surface surface;

    protected int mFullscreenMode = FULLSCREEN_MODE_KEEP_ASPECT_RATIO;
    /**
     * Player event listeners; fireEvent and fireExtendedEvent(int,int,int) walk this collection,
     * and onDestroy empties it after the destroy event is delivered.
     */
    private Listeners<IPlayerEventsListener> mListeners = new Listeners();
    /**
     * Receives only the String-based fireExtendedEvent overloads, including onSegmentProgress;
     * additions are not checked for null or duplicates.
     */
    private ArrayList<ISegmentInfoListener> mSegmentInfoListeners = new ArrayList();
    /**
     * When true, a LOAD_REQUESTED event does not show the progress bar; also reported through
     * isPlaybackProcessInterrupted.
     */
    protected boolean mLoadWasInterruptedByPlugin = false;
    protected boolean mNeedToRestorePlayingVideo = false;
    protected boolean mResumingAfterActivityResume = false;
    protected boolean mAutomaticResume = false;
    /**
     * Set by a can-duck focus loss to record whether volume was lowered, and read on focus gain to
     * decide whether to unmute; it starts true, so a gain with no earlier duck also unmutes.
     */
    protected boolean shouldUnMuteAfterDucking = true;
    /**
     * Set by transient or full focus loss; on a later gain the player resumes only if it is paused
     * and this flag is true, and the flag is then cleared.
     */
    protected boolean lostFullAudioFocus = false;
    protected int mLastPlayingPosition = -1;
    protected View mProgressBar = null;
    protected String mLicense = "";
    /**
     * Filled asynchronously by loadServerParameters; until that thread finishes, getServerIp
     * returns the empty string and getServerPort returns 80.
     */
    private String mServerIp = "";
    private int mServerPort = 80;
    protected String mDebugUrl;
    protected int mDropFramesCount = 0;
    protected int mVideoWidth = 0;
    protected int mVideoHeight = 0;
    protected int scaledWidth = 0;
    protected int scaledHeight = 0;
    protected int rawWidth = 0;
    protected int rawHeight = 0;
    protected int mVideoContainerWidth = 0;
    protected int mVideoContainerHei = 0;
    /**
     * Last-known diagnostics updated by subclasses and exposed by the final getters; doPlay resets
     * only mLastException at each play.
     */
    protected int mLastReportedBandwidth = BANDWIDTH_NOT_REPORTED;
    protected int mLastErrorCode = ERROR_SUCCESS;
    protected int mLastHttpErrorCode = ERROR_SUCCESS;
    protected Exception mLastException = IErrorsReporter.NO_EXCEPTION;
    public MediaResource mMediaResource;
    protected boolean isDVREnabled = false;
    protected boolean reactToAudioFocusInTheBackground = false;
    /**
     * When true, doPlay clears the log kept by Utils at each play, and postDebugData uploads
     * whatever Utils.getLogLines then returns.
     */
    protected Boolean mDebuggingActive = false;
    protected LicenseManager mLicenseManager;
    /**
     * Context used to register and unregister the noisy receiver; when null it is replaced by
     * getContext() at first use, and it must be the same object at unregister time as at register
     * time.
     */
    protected Context bindingContextForReceivers;
    protected AMPTracker ampTracker;
    /**
     * Non-null only between a PLAY_REQUESTED and the next STOP_PLAYING event, which keeps the
     * receiver from being registered twice or unregistered when absent.
     */
    private BecomingNoisyReceiver myNoisyAudioStreamReceiver;
    private IntentFilter intentFilter;
    /**
     * Toggled by doOnPauseParent and doOnResumeParent; while true, audio-focus changes are ignored
     * unless reactToAudioFocusInTheBackground is set.
     */
    private boolean isInBackground = false;
    private AudioFocusManager audioFocusManager;
    protected TimelineData timelineData;
    private LogManager.Logs logger;
    /**
     * While true the audio-focus listener ignores every focus change, so ad playback is not paused
     * or ducked by it.
     */
    private boolean isAdPlaying;
    /**
     * Optional; validateTriggeringErrorBeacon returns early when it is null.
     */
    private IErrorBeacon errorBeacon;

    /**
     * Null until onAdsLoaded and again after onListenerRegistered; a null count is treated as a
     * session without postrolls when content finishes.
     */
    private AdsCount adsCount;

    /**
     * Last ad passed to onAdsStarted; onAdBreakEnded uses it to detect the final postroll and then
     * clears it.
     */
    private AdsInfo latestAdInfo;

    // Reacts on the main thread to the event types passed to fireEvent()
    private Handler mUIEventsHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so these UI and tracker actions happen after fireEvent has
        // returned and on the UI thread, whatever thread fired the event.
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED:
                    // A plugin-interrupted load keeps the spinner hidden even though loading was
                    // requested.
                    if(!VideoPlayerView.this.mLoadWasInterruptedByPlugin) {
                        VideoPlayerView.this.changeProgressBarVisibility(true);
                    }
                    break;
                // Errors and rebuffer ends both hide the spinner; ERROR falls through to the same
                // branch.
                case IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR:
                case IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING:
                    VideoPlayerView.this.changeProgressBarVisibility(false);
                    break;
                case IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED:
                    // An invalid license whose cause is 0 still plays, because shouldAllowPlayback
                    // refuses only a non-zero cause; this case gets the expiry notification here
                    // instead.
                    if(!VideoPlayerView.this.mLicenseManager.getLicenseValidValue() && VideoPlayerView.this.mLicenseManager.getCause() == 0) {
                        VideoPlayerView.this.mLicenseManager.showExpiredNotification();
                    }
                    ampTracker.trackEvent(AkamaiEvent.READY);
                    VideoPlayerView.this.changeProgressBarVisibility(false);
                    break;
                case IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING:
                    VideoPlayerView.this.changeProgressBarVisibility(true);
                    break;
                // Focus is abandoned first, then completion is fired unless postrolls remain; that
                // nested fireEvent posts another message to this handler.
                case IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED:
                    stopAudioFocus();
                    fireAllPlaybackCompleteIfNoPostrolls();
                    break;
                case IPlayerEventsListener.PLAYER_EVENT_TYPE_PLAY_REQUESTED:
                    // License data is pushed to the tracker before CREATE is tracked, so that
                    // event carries the license, package name and days to expiry.
                    String packageName = mLicenseManager.getLicensePackageName();
                    long daysUntilExpiration = mLicenseManager.getDaysUntilExpiration();
                    ampTracker.setLicenseData(mLicense, packageName, daysUntilExpiration);
                    ampTracker.trackEvent(AkamaiEvent.CREATE);
            }

            super.handleMessage(msg);
        }
    };

    /**
     * The LicenseManager must be non-null, because the event handler and shouldAllowPlayback
     * dereference it. initialize is called from this constructor, so a subclass override runs
     * before the subclass's own field initializers.
     */
    public VideoPlayerView(Context context, LicenseManager pManager) {
        super(context);
        this.mLicenseManager = pManager;
        ampTracker = new AMPTracker(context);
        this.initialize(context);
    }

    public IErrorBeacon getErrorBeacon() {
        return errorBeacon;
    }

    public void setErrorBeacon(IErrorBeacon errorBeacon) {
        this.errorBeacon = errorBeacon;
    }

    public void setBindingContextForReceivers(Context bindingContextForReceivers) {
        this.bindingContextForReceivers = bindingContextForReceivers;
    }

    public void setLogger(LogManager.Logs logger) {
        this.logger = logger;
    }

    public void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    /**
     * Only records the flag and listener; the protected abortPlayback field and abortPlayback()
     * method act on them, and nothing else in this class reads the flag.
     */
    public void sendAbortRequest(boolean withCallback, AbortListener listener) {
        setAbortPlayback(withCallback);
        setAbortListener(listener);
    }

    private void setAbortListener(AbortListener listener) {
        abortListener = listener;
    }

    public boolean isAdPlaying() {
        return isAdPlaying;
    }

    public void setAdPlaying(boolean adPlaying) {
        isAdPlaying = adPlaying;
    }

    private void setAbortPlayback(boolean abortPlayback) {
        this.abortPlayback = abortPlayback;
    }

    /**
     * Creates the focus manager and timeline data that many methods dereference. It also clears
     * the LRUCache singleton, which is shared across instances, so constructing a view empties
     * that cache for any other view.
     */
    protected void initialize(Context context) {
        this.audioFocusManager = new AudioFocusManager(context);
        timelineData = new TimelineData();
        LRUCache.getInstance().clear();
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }

    public void setTimelineListener(AlternativeTimelineListener alternativeTimelineListener) {
        timelineData.setTimelineListener(alternativeTimelineListener);
    }

    public void useContentTimeline(boolean useContentTimeline) {
        timelineData.setUseContentData(useContentTimeline);
    }

    /**
     * -1 is passed as the start position when the caller gives none.
     */
    public void play(MediaResource pResource) {
        this.play(pResource, -1);
    }

    public void play(MediaResource pResource, int pStartPos) {
        this.doPlay(pResource);
    }

    public void playAudio(MediaResource pResource) {
        this.playAudio(pResource, -1);
    }

    public void playAudio(MediaResource pResource, int pStartPos) {
        this.doPlay(pResource);
    }

    /**
     * Common start of all play variants: clears the last exception, stores the resource, and
     * requests focus once unless a request is already outstanding. It also resets the debug log
     * when debugging is on and unmutes, so a mute from an earlier session never carries into a new
     * play.
     */
    private void doPlay(MediaResource pResource) {
        this.mLastException = IErrorsReporter.NO_EXCEPTION;
        this.mMediaResource = pResource;

        requestAudioFocus();

        if(this.mDebuggingActive) {
            Utils.resetLog();
        }

        this.unmute();
    }

    /**
     * Refuses playback only when the license is invalid and the cause is non-zero; an invalid
     * license with cause 0 returns true, as does any valid license.
     */
    protected boolean shouldAllowPlayback() {
        if(!this.mLicenseManager.isLicenseValid(this.mLicense) && this.mLicenseManager.getCause() != 0) {
            return false;
        }
        return true;
    }

    public void stop() {
        stopAudioFocus();
    }

    /**
     * Focus is requested before resuming and, in the method below, abandoned before pausing, so
     * the player never runs without holding focus.
     */
    public void resumeAndRequestAudioFocus() {
        requestAudioFocus();
        resume();
    }

    public void pauseAndReleaseAudioFocus() {
        stopAudioFocus();
        pause();
    }

    public void signalLogicalPause() {}

    public void signalLogicalResume() {}

    public Boolean isBitrateSupported(int iBitrateIndex) {
        return true;
    }

    public boolean isFullScreen() {
        return this.mFullscreenMode != FULLSCREEN_MODE_NONE;
    }

    public boolean isPlaybackProcessInterrupted() {
        return this.mLoadWasInterruptedByPlugin;
    }

    public boolean isResumingAfterActivityResume() {
        return this.mResumingAfterActivityResume;
    }

    /**
     * Use getCurrentStreamPosition() instead!
     */
    @Deprecated
    public int getTimePosition() {
        return getCurrentStreamPosition();
    }

    /**
     * Converts the engine's stream position, in seconds, into a timeline position through
     * timelineData, whose mapping depends on useContentTimeline and the registered timeline
     * listener.
     */
    public int getCurrentTimelinePosition() {
        int currentStreamPosition = getCurrentStreamPosition();
        return timelineData.getTimelinePosition(currentStreamPosition);
    }

    public int getTimelineStreamPosition(int atContentPosition) {
        return timelineData.getStreamPosition(atContentPosition);
    }

    /**
     * Use getCurrentStreamPositionMS() instead!
     */
    @Deprecated
    public long getTimePositionMS() {
        return getCurrentStreamPositionMS();
    }

    /**
     * Scales whole seconds, so the result has one-second resolution: a position of 12.9 s reports
     * as 12000.
     */
    public int getCurrentTimelinePositionMS() {
        return getCurrentTimelinePosition() * 1000;
    }

    public long getLastPTS() {
        return 0L;
    }

    public void setAdjustTimestamps(boolean pValue) {}

    public void setDisableDynamicAudioFeature(boolean bDisable) {}

    public void setDropWrongTimestampPacketsMode(int mode) {}

    /**
     * Clears the global Config and fires APP_ON_DESTROY before clearing listeners, so every
     * listener still receives that last event synchronously.
     */
    public void onDestroy() {
        Config.getConfig().clearConfig();
        this.fireEvent(IPlayerEventsListener.PLAYER_EVENT_APP_ON_DESTROY);
        this.mListeners.clear();
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    /**
     * Both lifecycle overrides delegate to the doOn...Parent methods, which callers can also
     * invoke directly.
     */
    @Override
    public void onResume() {
        doOnResumeParent();
    }

    @Override
    public void onPause() {
        doOnPauseParent();
    }

    /**
     * Marks the view as backgrounded before abandoning focus, so focus callbacks arriving
     * afterwards are ignored unless reactToAudioFocusInTheBackground is set.
     */
    public void doOnPauseParent() {
        isInBackground = true;
        stopAudioFocus();
        this.fireEvent(IPlayerEventsListener.PLAYER_EVENT_APP_SENT_TO_BACKGROUND);
    }

    /**
     * Clears the background flag, notifies listeners, re-requests focus and reapplies the stored
     * mute state through MuteHelper.
     */
    public void doOnResumeParent() {
        isInBackground = false;
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_APP_SENT_TO_FOREGROUND);
        requestAudioFocus();
        MuteHelper.setCurrentMuteState(this);
    }

    public int getVideoWidth() {
        return this.mVideoWidth;
    }

    public int getVideoHeight() {
        return this.mVideoHeight;
    }

    /**
     * Use getStreamDuration() instead
     */
    @Deprecated
    public int getDuration() {
        return getStreamDuration();
    }

    /**
     * Passes the full stream duration through the same timeline mapping as a position, giving the
     * duration as seen on the timeline.
     */
    public int getTimelineDuration() {
        return timelineData.getTimelinePosition(getStreamDuration());
    }

    public long getCurrentBitrate() {
        return -1L;
    }

    public int getFullScreenMode() {
        return this.mFullscreenMode;
    }

    public void setRebufferingMode(int iInMode) {}

    public void setRebufferingSize(int iInRebufferSize) {}

    /**
     * Null and duplicate listeners are logged and ignored, so each listener is called at most once
     * per event.
     */
    public void addEventsListener(IPlayerEventsListener pListener) {
        if(pListener == null) {
            LogManager.error("VideoPlayerView", "IPlayerEventsListener Error: Listener cannot be null");
        } else {
            boolean iAlreadyContained = this.mListeners.contains(pListener);
            if(iAlreadyContained) {
                LogManager.error("VideoPlayerView", "IPlayerEventsListener Error: listener was already added " + pListener);
            } else {
                this.mListeners.add(pListener);
                LogManager.log("VideoPlayerView", "IPlayerEventsListener added: " + pListener);
            }
        }
    }

    public void removeEventsListener(IPlayerEventsListener pListener) {
        this.mListeners.remove(pListener);
    }

    /**
     * Despite the setter name this appends; registering the same listener twice makes it receive
     * each segment event twice.
     */
    public void setSegmentInfoListener(ISegmentInfoListener segInfoListener) {
        this.mSegmentInfoListeners.add(segInfoListener);
    }

    public void removeSegmentInfoListener(ISegmentInfoListener segInfoListener) {
        this.mSegmentInfoListeners.remove(segInfoListener);
    }

    public float getFPS() {
        return -1.0F;
    }

    @Deprecated
    public float getAvgFPS() {
        return getFPS();
    }

    @Deprecated
    public float getEncodedFPS() {
        return getFPS();
    }

    /**
     * Always "Unknown", and final, so subclasses cannot report a protocol here.
     */
    public final String getProtocol() {
        return "Unknown";
    }

    public final String getServerIp() {
        return this.mServerIp;
    }

    public final int getServerPort() {
        return this.mServerPort;
    }

    public final int getLastHttpErrorCode() {
        return this.mLastHttpErrorCode;
    }

    public final Exception getLastException() {
        return this.mLastException;
    }

    public int getLastMeasuredBandwidth() {
        return this.mLastReportedBandwidth;
    }

    public void setDropFrames(boolean pValue) {}

    public void setVideoQuality(int iInQuality) {}

    public void setAvoidAudioOnlyStreams(boolean bInValue) {}

    public void setUseBufferingWhenStarting(boolean value) {}

    public void setHLSStartingAlgorithm(int mode) {}

    public final void setLogEnabled(boolean pValue) {
        LogManager.setLogEnabled(pValue);
    }

    public void setUseMultiThread(boolean pValue) {}

    public void setAvoidIncompatibleVideoProfiles(boolean bInValue) {}

    public void setAvoidIncompatibleVideoResolutions(boolean bInValue) {}

    public void setAutoResume(boolean pEnable) {
        this.mAutomaticResume = pEnable;
    }

    @Deprecated
    public String about() {
        return "Android AMP SDK - v" + VERSION;
    }

    public final void setProgressBarControl(View pBarView) {
        this.mProgressBar = pBarView;
    }

    public final View getProgressBarControl() {
        return this.mProgressBar;
    }

    public final void setDebugUrl(String value) {
        this.mDebugUrl = value;
    }

    public final void setDebugingActive(Boolean value) {
        this.mDebuggingActive = value;
    }

    /**
     * A null license is ignored and the previous value kept; the initial value is the empty
     * string.
     */
    public final void setLicense(String pLicense) {
        if(pLicense != null) {
            this.mLicense = pLicense;
        }

    }

    public final String getLicensePackageName() {
        return mLicenseManager.getLicensePackageName();
    }

    public final Date getLicenseExpirationDate() {
        return mLicenseManager.getLicenseExpirationDate();
    }

    public String getVersionDescription() {
        return "Java Lib Version: " + VERSION;
    }

    public void setDefaultAudioConfig(int sample_rate, int channels) {}

    /**
     * Returns the empty string instead of null when no resource has been set.
     */
    public final String getStreamUrl() {
        return this.mMediaResource != null?this.mMediaResource.getResourceUrl():"";
    }

    public final MediaResource getMediaResource() {
        return this.mMediaResource;
    }

    public final int getLastErrorCode() {
        return this.mLastErrorCode;
    }

    /**
     * Fills a two-element x,y array from the view; any exception yields {0, 0} rather than
     * propagating.
     */
    public final int[] getLocationOnScreen() {
        try {
            int[] location = new int[2];
            super.getLocationOnScreen(location);
            return location;
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    public void clearRenderBuffer() {}

    public final void onSegmentProgress(String url, int bytesProgressedInSegment) {
        // Resolves to the (int, String, int) overload, so progress goes only to segment-info
        // listeners, never to player event listeners; 2 is passed through as the event type.
        this.fireExtendedEvent(2, url, bytesProgressedInSegment);
    }

    /**
     * Engine state supplied by each concrete player; this class relies on isPaused in the focus
     * listener, isLive in getPlayheadPosition, and the stream position and duration in the
     * timeline conversions.
     */
    public abstract boolean isError();

    public abstract boolean isFinished();

    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    public abstract boolean isLive();

    public abstract boolean isSeeking();

    public abstract boolean isAudioOnly();

    public abstract int getStreamDuration();

    public abstract int getCurrentStreamPosition();

    public abstract long getCurrentStreamPositionMS();

    public abstract Date getCurrentStreamPositionAsDate();

    public abstract void seek(int seconds);

    public abstract double getRebufferingTime();

    public abstract int getRebuffers();

    public abstract void setFullScreen(boolean isFullscreen);

    public abstract int getBufferingPercentage();

    public abstract long getBytesLoaded();

    /**
     * Included verbatim in the postDebugData report under "Streams".
     */
    public abstract String getStreamsInfo();

    public abstract void setBitrateToPlay(int iBitrateIndex) throws Exception;

    public abstract int getCurrentAudioTrackIndex();

    public abstract TrackGroupArray getAvailableAudioTracks();

    public abstract void switchAudioTrack(int trackType);

    public String getCurrentSegmentUrl() {
        return null;
    }

    public void setForceFormatChange(boolean value) {}

    public void setHardwareSeekingProtection(boolean value) {}

    public void setAkamaiAlgorithmValue(int iLowerMediaBitrateLimit) {}

    public void setForceOMXdecoding(boolean value) {}

    /**
     * Called by the focus listener, the becoming-noisy receiver and the pause/resume wrappers
     * above, so implementations may run on whatever thread delivers those callbacks.
     */
    public abstract void pause();

    public abstract void resume();

    public abstract void setFullScreenMode(int iMode);

    public abstract void seekToLive();

    public abstract int getBitrateByIndex(int bitrateIndex);

    public abstract int getBitratesCount();

    public abstract int getIndexByBitrate(int bitrate);

    public abstract void switchBitrateUp() throws Exception;

    public abstract void switchBitrateDown() throws Exception;

    public abstract void setStartingBitrateIndex(int iBitrateIndex);

    public abstract void setQualityLevel(int iQuality);

    public abstract void setMaxBitrate(int iBitrate);

    public abstract int getBitratesSwitchesUp();

    public abstract int getBitratesSwitchesDown();

    public abstract void setManualSwitching(boolean value);

    public abstract void setNetSessionMode(int iMode);

    public abstract long toUTC(int pSeconds);

    public abstract long fromUTC(int pSeconds);

    public abstract int getPositionInDVR();

    public abstract List<QualityLevel> getQualityLevels();

    public abstract void setVideoBufferSize(int iInSeconds);

    public abstract long getCurrentPositionPeriod();

    public abstract long getDVRLength();


    /**
     * isMuted asks MuteHelper without passing this view, while the setters below all pass it.
     */
    public boolean isMuted() {
        return MuteHelper.isMuted();
    }

    public void mute() {
        MuteHelper.mute(this);
    }

    public void unmute() {
        MuteHelper.unmute(this);
    }

    public void setVolume(float volume) {
        MuteHelper.setVolume(this, volume);
    }

    public void setMuteState(boolean state) {
        MuteHelper.setMuteState(this, state);
    }

    /**
     * Mutes after play because doPlay always unmutes; calling mute first would be undone.
     */
    public void playMuted(MediaResource pResource) {
        this.play(pResource);
        this.mute();
    }

    public void playMuted(MediaResource pResource, int pStartPos) {
        this.play(pResource, pStartPos);
        this.mute();
    }

    /**
     * First posts the type to the main-thread handler, which handles it asynchronously, then calls
     * listeners synchronously on the caller's thread. Every listener is called even after one
     * returns false, because its result is combined only in the loop update. The result is true
     * when all return true or when there are none. Last come the noisy-receiver and error-beacon
     * updates.
     */
    public final boolean fireEvent(int iEventType) {
        this.mUIEventsHandler.sendEmptyMessage(iEventType);
        boolean bRes = true;

        IPlayerEventsListener listener;
        boolean listenerResult;
        for(Iterator iterator = this.mListeners.iterator(); iterator.hasNext(); bRes = bRes && listenerResult) {
            listener = (IPlayerEventsListener) iterator.next();
            listenerResult = listener.onPlayerEvent(iEventType);
        }
        handleBecomeNoisyReceiver(iEventType);
        validateTriggeringErrorBeacon(iEventType);
        return bRes;
    }

    /**
     * ERROR marks the beacon as triggered and CHUNK_LOAD_COMPLETE tells it playback is back to
     * normal; other event types do nothing.
     */
    private void validateTriggeringErrorBeacon(int iEventType) {
        if (errorBeacon == null) {
            return;
        }

        if (IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR == iEventType) {
            errorBeacon.onErrorTriggered();
        } else if (IPlayerEventsListener.PLAYER_EVENT_CHUNK_LOAD_COMPLETE == iEventType) {
            errorBeacon.onPlaybackBackNormal();
        }
    }

    /**
     * Runs from the main-thread handler, so setVisibility happens on the UI thread. The matching
     * PROGRESS_BAR event fires before the visibility change, and nothing at all happens without a
     * progress bar.
     */
    private void changeProgressBarVisibility(boolean setVisible) {
        if(this.mProgressBar == null) {
            return;
        }
        if(setVisible) {
            this.fireEvent(IPlayerEventsListener.PLAYER_EVENT_PROGRESS_BAR_VISIBLE);
            this.mProgressBar.setVisibility(VISIBLE);
        } else {
            this.fireEvent(IPlayerEventsListener.PLAYER_EVENT_PROGRESS_BAR_GONE);
            this.mProgressBar.setVisibility(GONE);
        }
    }

    /**
     * Unlike fireEvent, this short-circuits: if listener A returns false, a later listener B is
     * not called at all. Null entries are skipped.
     */
    protected final boolean fireExtendedEvent(int iEventType, int iParameter1, int iParameter2) {
        boolean bRes = true;

        for(Iterator iterator = this.mListeners.iterator(); iterator.hasNext(); ) {
            IPlayerEventsListener listener = (IPlayerEventsListener) iterator.next();
            if(listener == null) {
                continue;
            }
            bRes = bRes && listener.onPlayerExtendedEvent(iEventType, iParameter1, iParameter2);
        }

        return bRes;
    }

    /**
     * Same short-circuit rule over segment-info listeners: after one returns false the rest are
     * skipped and the result is false.
     */
    protected boolean fireExtendedEvent(int iEventType, String url, byte info[]) {
        boolean bRes = true;

        for(int i = 0; i < this.mSegmentInfoListeners.size(); ++i) {
            bRes = bRes && this.mSegmentInfoListeners.get(i).onPlayerExtendedEvent(iEventType, url, info);
        }

        return bRes;
    }

    protected boolean fireExtendedEvent(int iEventType, String url, int contentLength) {
        boolean bRes = true;

        for(int i = 0; i < this.mSegmentInfoListeners.size(); ++i) {
            bRes = bRes && this.mSegmentInfoListeners.get(i).onPlayerExtendedEvent(iEventType, url, contentLength);
        }

        return bRes;
    }

    /**
     * Resolves the resource host by DNS on a new thread, keeping the lookup off the caller's
     * thread. The IP and port are written from that thread, so readers may see the old values for
     * a while.
     */
    protected void loadServerParameters() {
        (new Thread() {
            public void run() {
                try {
                    URL url = new URL(VideoPlayerView.this.mMediaResource.getResourceUrl());
                    String address = url.getHost();
                    InetAddress ipAddr = InetAddress.getByName(address);
                    VideoPlayerView.this.mServerIp = ipAddr.getHostAddress();
                    VideoPlayerView.this.mServerPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    protected final void postDebugData() {
        // Builds a device and stream report on a new thread and always logs it. It uploads only
        // when mDebugUrl is set, sending the report plus the Utils log as a multipart POST.
        Thread t = new Thread() {
            public void run() {
                String deviceId = Utils.getDeviceId(VideoPlayerView.this.getContext());
                String sInfo = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %f\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d", new Object[]{deviceId, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE, Build.CPU_ABI, Integer.valueOf(VideoPlayerView.this.getWidth()), Integer.valueOf(VideoPlayerView.this.getHeight()), Float.valueOf(VideoPlayerView.this.getAvgFPS()), VideoPlayerView.this.mMediaResource != null?VideoPlayerView.this.mMediaResource.getResourceUrl():"", VideoPlayerView.this.getStreamsInfo(), Integer.valueOf(VideoPlayerView.this.getLastHttpErrorCode())});
                LogManager.log("Android Player Report", sInfo);
                if(VideoPlayerView.this.mDebugUrl == null) {
                    return;
                }

                HttpURLConnection con = null;
                try {
                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    String boundary = "*****";
                    // Fills %DEVICE with the device id, %TIME with the current epoch milliseconds
                    // and %ERRORCODE with the last HTTP error code before the URL is parsed.
                    String sUrl = VideoPlayerView.this.mDebugUrl.replace("%DEVICE", deviceId);
                    sUrl = sUrl.replace("%TIME", "" + System.currentTimeMillis());
                    sUrl = sUrl.replace("%ERRORCODE", "" + VideoPlayerView.this.getLastHttpErrorCode());
                    URL url = new URL(sUrl);
                    con = (HttpURLConnection)url.openConnection();
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
                    // The body is a single part: opening boundary, blank line, report, separator,
                    // the collected log lines, then the closing boundary with trailing hyphens.
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(sInfo);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes("\n\n\n********* LOG **********\n");
                    outputStream.writeBytes(Utils.getLogLines());
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    outputStream.flush();
                    // Reading the response message completes the request; its text and code are
                    // only logged, not checked.
                    LogManager.log("Android Player Report", con.getResponseMessage());
                    LogManager.log("Android Player Report", "" + con.getResponseCode());
                    outputStream.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The connection is released on success and on every caught failure.
                    if (con != null) {
                        con.disconnect();
                    }
                }

            }
        };
        t.start();
    }

    /**
     * Compares against BITRATE_NOT_REPORTED (-1); with the base getCurrentBitrate this is always
     * true.
     */
    public boolean isCurrentBitrateNotReported() {
        long currentReportedBitrate = getCurrentBitrate();
        boolean result = false;
        if (BITRATE_NOT_REPORTED == currentReportedBitrate) {
            result = true;
        }
        return result;
    }

    /**
     * Live streams report wall-clock seconds since the epoch, not a stream offset; on-demand
     * streams report the engine's stream position in seconds.
     */
    public long getPlayheadPosition() {
        long pos = 0;
        boolean isLive = isLive();
        if (isLive) {
            pos = System.currentTimeMillis()/1000;
        } else {
            pos = getCurrentStreamPosition();
        }
        return pos;
    }

    public long getLatency() {
        return 0;
    }

    public int getDropFramesCount() {
        return mDropFramesCount;
    }

    public long getBufferAvailable() {
        return 0;
    }

    public float getPlaybackRate() {
        return 1;
    }

    public void enableDVRfeatures(boolean enabled) {
        isDVREnabled = enabled;
    }

    public Map<String, List<String>> getResponseHeader() {
        return null;
    }

    public CaptioningManager getCaptioningManager() {
        return (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
    }

    public void loadExternalVTTResources(SideloadedCaptionsData... values) {}

    public void setReactToAudioFocusInTheBackground(boolean reactToAudioFocusInTheBackground) {
        this.reactToAudioFocusInTheBackground = reactToAudioFocusInTheBackground;
    }

    /**
     * Focus changes are handled in the foreground, and also in the background when
     * reactToAudioFocusInTheBackground is set.
     */
    private boolean reactToAudioFocus() {
        return reactToAudioFocusInTheBackground || !isInBackground;
    }

    /**
     * Skips the request while one is outstanding, so repeated calls from doPlay, resume and
     * onAdsStarted never stack requests; each new request gets a fresh listener.
     */
    private void requestAudioFocus() {
        if (!audioFocusManager.isAudioFocusRequested()) {
            audioFocusManager.requestAudioFocus(getAudioFocusListener());
        }
    }

    /**
     * Called on stop, backgrounding, finish, ad end or pause and full focus loss; after it, the
     * next requestAudioFocus asks again.
     */
    private void stopAudioFocus() {
        audioFocusManager.abandonAudioFocus();
    }

    private boolean isAudioFocusGained() {
        return this.audioFocusManager.isAudioFocusGranted();
    }

    /**
     * Order matters: the flag is cleared and the listener notified first, then stop abandons focus
     * and onDestroy clears Config, fires APP_ON_DESTROY and drops all listeners.
     */
    protected void abortPlayback() {
        LogManager.log(TAG, "Playback aborted!");
        setAbortPlayback(false);
        abortListener.abortActionCompleted();
        stop();
        onDestroy();
    }

    /**
     * Returns a new empty map in the base class.
     */
    public HashMap<Integer, Integer> getAvalialeBitrtaes() {
        return new HashMap<Integer, Integer>();
    }

    public int getSelectionOverride() {
        return -1;
    }

    /**
     * Builds a new listener for each focus request. Every change is ignored while an ad plays or
     * while backgrounded without the background option.
     */
    public AudioManager.OnAudioFocusChangeListener getAudioFocusListener() {
        return new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (!VideoPlayerView.this.isAdPlaying && reactToAudioFocus()) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            LogManager.log(TAG, "Audio focus gain");
                            // Resumes only a pause caused by an earlier focus loss; a paused
                            // player with lostFullAudioFocus false stays paused.
                            if (isPaused() && lostFullAudioFocus) {
                                resume();
                                lostFullAudioFocus = false;
                            }
                            if (shouldUnMuteAfterDucking) {
                                unmute();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            LogManager.log(TAG, "Audio focus gain transient may duck");
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            LogManager.log(TAG, "Audio focus loss transient can duck");
                            // Lowers volume only when not muted and records that to restore it; if
                            // already muted, the flag is cleared so the later gain keeps the
                            // player muted.
                            if (!isMuted()) {
                                setVolume(MuteHelper.DUCK_VOLUME);
                                shouldUnMuteAfterDucking = true;
                            } else {
                                shouldUnMuteAfterDucking = false;
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            LogManager.log(TAG, "Audio focus loss transient");
                            // When Utils.isFireTV reports true the player is muted instead of
                            // paused; since it is not paused, the later gain will not call resume.
                            if (Utils.isFireTV(getContext())) {
                                mute();
                            } else {
                                pause();
                            }
                            lostFullAudioFocus = true;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            LogManager.log(TAG, "Audio focus loss");
                            // Full loss abandons the request so a later requestAudioFocus asks
                            // again, and pauses unless already paused.
                            stopAudioFocus();
                            lostFullAudioFocus = true;
                            if (!isPaused()) {
                                pause();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Ties the noisy receiver to the event flow: PLAY_REQUESTED registers it once and STOP_PLAYING
     * unregisters it. Both use bindingContextForReceivers, falling back to getContext() when
     * unset.
     */
    private void handleBecomeNoisyReceiver(int e) {
        switch (e) {
            case IPlayerEventsListener.PLAYER_EVENT_TYPE_STOP_PLAYING:
                if (myNoisyAudioStreamReceiver != null) {
                    if (bindingContextForReceivers == null) {
                        bindingContextForReceivers = this.getContext();
                    }
                    bindingContextForReceivers.unregisterReceiver(myNoisyAudioStreamReceiver);
                    myNoisyAudioStreamReceiver = null;
                }
                break;
            case IPlayerEventsListener.PLAYER_EVENT_TYPE_PLAY_REQUESTED:
                if (myNoisyAudioStreamReceiver == null) {
                    intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                    myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();
                    if (bindingContextForReceivers == null) {
                        bindingContextForReceivers = this.getContext();
                    }
                    bindingContextForReceivers.registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pauses playback when Android broadcasts ACTION_AUDIO_BECOMING_NOISY, the intent sent when
     * audio output is about to switch to the device speaker.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    }

    public void setMediaResource(MediaResource mediaResource) {
        mMediaResource = mediaResource;
    }

    public void setOfflineStreamKeyProvider(OfflineStreamKeyProvider offlineStreamKeyProvider) {
    }

    /**
     * Resets ad state for a new session, so a stale count or ad from a previous session cannot
     * decide completion.
     */
    @Override
    public void onListenerRegistered() {
        adsCount = null;
        latestAdInfo = null;
    }

    /**
     * The stored count is checked when content finishes to see whether postrolls remain.
     */
    @Override public void onAdsLoaded(AdsCount adsCount) {
        this.adsCount = adsCount;
    }

    /**
     * Remembers the ad for onAdBreakEnded and requests focus, since ads can start while focus is
     * abandoned.
     */
    @Override public void onAdsStarted(AdsInfo adInfo) {
        latestAdInfo = adInfo;
        requestAudioFocus();
    }

    @Override
    public void onAdBreakStarted() {}

    @Override public void onAdsTrackProgress(int index) {}

    @Override
    public void onAdsPlayheadUpdate(int currentlyPlayingAdSeconds) {}

    @Override public void onAdsError(String adsErrorMessage) {}

    @Override public void onPauseContentRequested() {}

    @Override public void onResumeContentRequested() {}

    @Override public void onAdsTapped() {}

    /**
     * Ad end and ad pause abandon focus; ad resume below requests it again.
     */
    @Override public void onAdsEnded() {
        stopAudioFocus();
    }

    @Override public void onAdEvent() {}

    @Override
    public void onAdsPaused() {
        stopAudioFocus();
    }

    @Override
    public void onAdsResumed() {
        requestAudioFocus();
    }

    @Override
    public void onAdsInitialized() {}

    /**
     * A null adsCount counts as no postrolls. With postrolls pending, completion is left to
     * onAdBreakEnded after the last one.
     */
    private void fireAllPlaybackCompleteIfNoPostrolls() {
        LogManager.log(TAG, "fireAllPlaybackCompleteIfNoPostrolls() ");
        boolean sessionHasPostrolls = adsCount != null && adsCount.hasPostrolls();
        if (!sessionHasPostrolls) {
            fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED);
            LogManager.log(TAG, "fireAllPlaybackCompleteIfNoPostrolls() fired PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED");
        }
    }

    /**
     * Fires completion only when the latest started ad is the last postroll. latestAdInfo is then
     * cleared, so a second break-end call, or one with no ad started, does nothing.
     */
    @Override public void onAdBreakEnded() {
        LogManager.log(TAG, "onAdsEnded() ");

        if (latestAdInfo == null) return;

        if (latestAdInfo.isLastPostroll()) {
            fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED);
            LogManager.log(TAG, "onAdBreakEnded() fired PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED");
        }
        latestAdInfo = null;
    }

    @Override public void onAllPostrollsEnded() {
    }
}
