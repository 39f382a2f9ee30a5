/*
 * Shows video in an Android view and hands all playback to an ExoWrapper held in exo, turning the
 * player's callbacks into fireEvent codes for listeners. Calls such as play, seek and the bitrate
 * setters go down to the wrapper, while state changes, load events, DRM errors and size changes
 * come back through the listener methods and the VideoStatsEvents object. Settings given before or
 * between wrappers are kept in fields, and iniVideoPlayerViewExo reapplies them to each new
 * wrapper. onDestroy sets exo to null, so nearly every method checks it and returns a neutral
 * value, and preparePlayback builds a new wrapper when needed. The view's measured size depends on
 * mFullscreenMode and on scaledWidth and scaledHeight, which the keep-aspect-ratio code fits to
 * the screen.
 */
package com.akamai.amp.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.akamai.amp.downloader.OfflineStreamKeyProvider;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.exowrapper2.ExoWrapper;
import com.akamai.amp.media.exowrapper2.SideloadedCaptionsData;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.exoplayer2.C;
import com.akamai.exoplayer2.ExoPlaybackException;
import com.akamai.exoplayer2.PlaybackParameters;
import com.akamai.exoplayer2.Player;
import com.akamai.exoplayer2.Timeline;
import com.akamai.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.akamai.exoplayer2.metadata.MetadataOutput;
import com.akamai.exoplayer2.source.MediaSource;
import com.akamai.exoplayer2.source.MediaSourceEventListener;
import com.akamai.exoplayer2.source.TrackGroupArray;
import com.akamai.exoplayer2.text.TextOutput;
import com.akamai.exoplayer2.trackselection.TrackSelectionArray;
import com.akamai.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to player state, media-source load events and DRM session events on one object, and
 * through IMuteable it can be muted and unmuted via MuteHelper.
 */
@SuppressWarnings({"JavaDoc", "unused"})
public class VideoPlayerViewExo extends VideoPlayerView implements SurfaceHolder.Callback, Player.EventListener, IMuteable, MediaSourceEventListener, DefaultDrmSessionEventListener {
    private final static String             TAG                    = VideoPlayerViewExo.class.getSimpleName();
    private static final String             METHOD_NOT_SUPPORTED   = "() method not supported in MODE_EXO2";
    // Pending track and format indexes, static and so shared by every instance; onTracksChanged
    // applies them once and resets both to -1, which means nothing pending.
    public static        int                nTrackIndex            = -1;
    public static        int                nFormatIndex           = -1;
    private              ExoWrapper         exo;
    private              boolean            closeCaptionsEnabled   = false;
    // Kept so that iniVideoPlayerViewExo can pass the choice to a recreated wrapper; -1 means
    // never set and is not forwarded.
    private              int                trackIndex             = -1;
    private              int                formatIndex            = -1;
    // Set by seek and seekToLive and cleared by the first chunk-load start or STATE_READY that
    // follows; whichever comes first fires the seek-succeeded event, so it fires only once.
    private              boolean            mSeeking               = false;
    private              boolean            mBuffering             = false;
    // Set by onResume so that the next STATE_READY fires START_PLAYING once.
    private              boolean            isResuming             = false;
    // Makes sure STARTED fires once per playback and gates position updates; stop and STATE_ENDED
    // reset it.
    private              boolean            isPlaybackReady        = false;
    // Written only by play, as seconds times 1000, so a position of -1 becomes -1000.
    private              int                mStartPositionInMs     = 0;
    private              long               mCurrentBitrate        = -1;
    // Baseline for validateBitrateChange; -1 until the first bitrate is recorded.
    private              long               mBitrateBeforeSwitch   = -1;
    private              int                mBitrateSwitchUpCount  = 0;
    private              int                mBitrateSwitchDownCount= 0;
    private              float              mFps                   = -1;

    private              VideoPlayerContainer videoPlayerContainer;

    private long               previousPositionSeconds = -1;

    // Local copy of the DVR flag; getStreamDuration reports 0 for live content unless it is true.
    private              boolean            isDVREnabled             = false;
    // setRenderer is reached only on the first initialization of this view, so wrappers made later
    // by preparePlayback do not install their renderer.
    private              boolean            alreadySetRenderer       = false;
    // Caption output and sideloaded captions are cached here so a recreated wrapper gets them
    // again.
    private TextOutput textRendererOutput;
    private List<SideloadedCaptionsData>       sideloadedCaptionsData;

    // Passed to every wrapper with setVideoSizeEvents, and also called directly from onLoadStarted
    // and onLoadCompleted.
    private VideoStatsEvents            videoSizeEvents = new VideoStatsEvents() {
        @Override
        public void videoSizeChanged(int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            // Resetting the scaled size to the native size makes the next keep-aspect measurement
            // start again from the video's own dimensions.
            scaledWidth = mVideoWidth;
            scaledHeight = mVideoHeight;
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one. The fixed size and events are applied later from applyVideoSizeAction.
            new Handler().post(applyVideoSizeAction);
        }

        @Override
        public void onChunkLoadCompleted() {
            fireEvent(IPlayerEventsListener.PLAYER_EVENT_CHUNK_LOAD_COMPLETE);
            // The wrapper adjusts its playback rate after each finished chunk, once listeners have
            // heard of it.
            exo.adjustPlaybackRate();
        }

        @Override
        public void onChunkLoadStarted() {
            // A chunk load that starts after a seek counts as the seek succeeding.
            if(mSeeking) {
                fireEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED);
                mSeeking = false;
            }
        }
    };
    private              Runnable           applyVideoSizeAction = new Runnable() {
        @Override
        public void run() {
            // The wrapper may have been destroyed between the post and the run, in which case
            // nothing is applied.
            if (exo != null) {
                exo.getSurfaceHolder().setFixedSize(mVideoWidth, mVideoHeight);
                fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE);
                validateBitrateChange();
            }
        }
    };
    // Reschedules itself through updateProgress, which removes any pending copy before posting the
    // next one.
    private final        Runnable           updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    // null means not yet known. play resets it, and isLive caches only a true answer it got from
    // the wrapper.
    Boolean isLiveCache         = null;
    private OfflineStreamKeyProvider offlineStreamKeyProvider;
    // Index chosen through setQualityLevel; -1 means none chosen.
    int               selectedQualityLevel = -1;

    // Builds a new wrapper only when the old one was destroyed, and gives up with a log message if
    // the view has no context.
    public void preparePlayback() {
        if (exo == null) {
            if(this.getContext() == null) {
                LogManager.error(TAG, "Can't perform auto-recovery, view context is null");
                return;
            }

            iniVideoPlayerViewExo(this.getContext());
        }

        // The resource has to be set on the wrapper before preparePlayback so that it prepares the
        // current resource.
        exo.setMediaResource(mMediaResource);
        exo.preparePlayback();
    }


    /**
     * Initialize function
     *
     * @param videoPlayerContainer
     */

    public VideoPlayerViewExo(VideoPlayerContainer videoPlayerContainer, LicenseManager licenseManager) {
        // The base view gets the container's context, and the wrapper is built from the same
        // context.
        super(videoPlayerContainer.getContext(), licenseManager);

        this.videoPlayerContainer = videoPlayerContainer;
        iniVideoPlayerViewExo(videoPlayerContainer.getContext());
    }

    // Makes a fresh ExoWrapper, connects it to this view's error handling and surface holder, then
    // replays every cached setting, so a wrapper made after onDestroy behaves like the one it
    // replaces.
    protected void iniVideoPlayerViewExo(Context context) {
        this.exo = new ExoWrapper(context);

        this.exo.setVideoPlayerAsErrorListener(this);
        this.exo.setVideoSurfaceHolder(getHolder());

        if (!alreadySetRenderer) {
            alreadySetRenderer = true;
            GLSurfaceView.Renderer renderer = exo.getRenderer();

            this.setRenderer(renderer);
        }

        // Each cached setting is forwarded only if it was set: captions once enabled, a non-null
        // output or caption list, or an index other than -1.
        if (closeCaptionsEnabled) {
            this.exo.enableCloseCaptions();
        }

        if (textRendererOutput != null) {
            this.exo.setTextRendererOutput(textRendererOutput);
        }

        if (sideloadedCaptionsData != null) {
            this.exo.sideload(sideloadedCaptionsData);
        }

        if (trackIndex != -1) {
            this.exo.setTrackIndex(trackIndex);
        }

        if (formatIndex != -1) {
            this.exo.setFormatIndex(formatIndex);
        }

        if (offlineStreamKeyProvider != null) {
            this.exo.setOfflineStreamKeyProvider(offlineStreamKeyProvider);
        }

        // The container and the size-event object are always passed on, since chunk and size
        // events depend on them.
        this.exo.setVideoPlayerContainer(this.videoPlayerContainer);
        this.exo.setVideoSizeEvents(this.videoSizeEvents);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(this.exo != null) {
            this.exo.setSurfaceHolder(holder);
        }

        if(this.getSurface() != null) {
            this.setSurface(this.getSurface());
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // The base view keeps the surface too, which lets surfaceCreated hand it to the wrapper
        // again later.
        super.setSurface(surface);

        if(this.exo != null) {
            this.exo.setSurface(surface);
        }
    }

    //---CONTROL FUNCTIONS-----------------------
    @Override
    public void play(MediaResource mediaResource) {
        this.play(mediaResource, -1);
    }


    @Override
    public void playAudio(MediaResource mediaResource, int position) {
        this.play(mediaResource, position);
    }

    @Override
    public void play(MediaResource mediaResource, int position) {
        // Cleared before the abort check so that each new resource works out again whether it is
        // live.
        isLiveCache = null;

        // With the abort flag set, playback is torn down and nothing is started;
        // shouldAllowPlayback can also block the request without firing any event.
        if (abortPlayback) {
            abortPlayback();
            return;
        }
        else if (!shouldAllowPlayback()) {
            return;
        }

        super.play(mediaResource, position);

        // Listeners get LOADING, PLAY_REQUESTED and LOAD_REQUESTED in that order before the
        // wrapper starts.
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING);
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PLAY_REQUESTED);
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED);
        mStartPositionInMs = position * 1000;

        if (exo != null) {
            // playWhenReady is set before play so that playback starts by itself once the player
            // reaches STATE_READY.
            this.exo.setPlayWhenReady(true);
            this.exo.play(mediaResource, position);
        }
    }

    @Override
    public void resume() {
        if (this.exo != null)
            this.exo.resume();

        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED);
    }

    @Override
    public void stop() {
        if (this.exo != null)
            this.exo.stop();

        if(mMediaResource != null)
            mMediaResource.setVideoContentType(null);

        isPlaybackReady = false;
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STOP_PLAYING);
    }

    @Override
    public void pause() {

        if (this.exo != null)
            this.exo.pause();

        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED);
    }

    @Override
    public void signalLogicalPause() {
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_LOGICAL_REQUESTED);
    }

    @Override
    public void signalLogicalResume() {
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_LOGICAL_REQUESTED);
    }

    @Override
    public void seek(int newPositionInSeconds) {
        // Positions outside 0 to the stream duration are refused. For live content without DVR the
        // duration is 0, so only 0 is accepted; with a duration of 120, a seek to 130 is logged
        // and ignored.
        if (newPositionInSeconds < 0 || newPositionInSeconds > this.getStreamDuration()) {
            LogManager.error(TAG, "Seek action cancelled: The new position (" + newPositionInSeconds + ") is not within the content boundaries");
            return;
        }

        else if (this.exo == null)
            return;

        this.exo.seekToSeconds(newPositionInSeconds);
        // mSeeking is set only after the wrapper has been asked to seek, and it is cleared by the
        // next chunk-load start or STATE_READY.
        mSeeking = true;
        fireEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_STARTED);
    }

    @Override
    public long toUTC(int timelineInSeconds) {
        // Adds the timeline offset to the DVR window start; fromUTC subtracts the same start, so
        // fromUTC(toUTC(t)) equals t while the window start stays the same.
        return getDVRWindowStartTime() + timelineInSeconds;
    }

    @Override
    public long fromUTC(int utcInSeconds) {
        return utcInSeconds - getDVRWindowStartTime();
    }

    // Goes to the player's default position. SEEKING_STARTED fires even without a wrapper, and in
    // that case mSeeking stays false.
    @Override
    public void seekToLive() {
        if (this.exo != null) {
            this.exo.seekToDefaultPosition();
            mSeeking = true;
        }
        fireEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_STARTED);
    }

    // Releases the player but keeps the wrapper object, so onResume can set it up again.
    @Override
    public void onPause() {
        LogManager.log(TAG, "onPause()");

        if (this.exo != null)
            this.exo.releasePlayer();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResuming = true;
        LogManager.log(TAG, "onResume()");

        // The wrapper is marked as resuming and gets its error listener back before
        // checkInitializePlayer builds the player.
        if (this.exo != null) {
            this.exo.setIsOnResume();
            this.exo.setVideoPlayerAsErrorListener(this);
            this.exo.checkInitializePlayer();
            // The base view reapplied the mute state before the new player existed.
            MuteHelper.setCurrentMuteState(this);
        }
    }

    // After this, exo is null, so most getters return their defaults and control calls do nothing
    // until preparePlayback makes a new wrapper.
    @Override
    public void onDestroy() {
        if (this.exo != null) {
            this.exo.onDestroy();
            this.exo.nullifyErrorEventListeners();
            this.exo = null;
        }

        super.onDestroy();
    }

    @Override
    public void switchBitrateUp() throws Exception {}

    @Override
    public void switchBitrateDown() throws Exception {}

    // The value is multiplied by 1000 before it reaches the wrapper, so 1500 becomes 1500000.
    @Override
    public void setMaxBitrate(int bitrate) {

        if (this.exo == null) {
            return;
        }

        this.exo.setMaxBitrate(bitrate * 1000);
    }

    // Hands the value to the wrapper as a bitrate index, with no range check here.
    @Override
    public void setBitrateToPlay(int iTransferBitrate) throws Exception {
        if (this.exo == null)
            return;
        this.exo.setBitrateIndexForPlay(iTransferBitrate);
    }

    @Override public void setStartingBitrateIndex(int iIndex) {}


    // Each bitrate query returns 0 when there is no wrapper, which cannot be told apart from a
    // real count or bitrate of 0.
    @Override
    public int getBitratesCount() {
        if (this.exo == null)
            return 0;
        return this.exo.getBitratesCount();
    }

    @Override
    public int getBitrateByIndex(int index) {
        if (this.exo == null)
            return 0;
        return this.exo.getBitrateByIndex(index);
    }

    @Override
    public int getIndexByBitrate(int bitrate) {
        if (this.exo == null)
            return 0;
        return this.exo.getIndexByBitRate(bitrate);
    }

    //---BOOLEAN FUNCTIONS-----------------------
    @Override
    public boolean isPlaying() {
        if (this.exo != null)
            return this.exo.getPlayWhenReady();
        else
            return false;
    }


    @Override
    public boolean isPaused() {
        if (this.exo != null)
            return !this.exo.getPlayWhenReady();
        else
            return false;
    }

    @Override
    public boolean isError() {
        // Any code other than ERROR_SUCCESS counts as an error, including codes set by
        // onPlayerError and doOnExoError.
        if (this.mLastErrorCode == ERROR_SUCCESS)
            return false;
        else
            return true;
    }

    @Override
    public boolean isFinished() {
        // With no wrapper the stream is reported finished; otherwise only STATE_ENDED counts.
        if (this.exo == null)
            return true;
        boolean isFinished = false;

        if (this.exo != null && Player.STATE_ENDED == this.exo.getPlaybackState())
            isFinished = true;

        return isFinished;
    }


    @Override
    public boolean isSeeking() {
        return mSeeking;
    }

    @Override
    public boolean isAudioOnly() {

        // Audio only means the video track array exists and is empty while the audio track array
        // exists and has entries; a null array on either side gives false.
        if (exo != null) {
            TrackGroupArray videoTracks = exo.getVideoTrackArray();
            if (videoTracks != null && videoTracks.length == 0) {
                TrackGroupArray audioTracks = exo.getAudioTrackArray();
                if (audioTracks != null && audioTracks.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Answers from the cache first, then from the resource's content type, where only the exact
    // string "LIVE" means live, and last from the wrapper. A content-type answer is never cached,
    // and stop clears the content type.
    @Override
    public boolean isLive() {
        if(isLiveCache != null)
            return isLiveCache;
        boolean ret = false;
        if (this.mMediaResource != null) {
            if (this.mMediaResource.getVideoContentType() != null) {
                return "LIVE".equals(this.mMediaResource.getVideoContentType());
            }

            else {
                if (this.exo != null) {
                    ret = this.exo.isLive();
                    if(ret) isLiveCache = ret;
                }
            }
        }

        return ret;
    }


    private void logExoType(String sClassName) {
        String exoVer = "2.9.6";
        Log.i(TAG, "Using MODE_EXO v" + exoVer + " to play " + sClassName);
    }

    //---PUBLIC GETTERS--------------------------

    @Override
    public int getCurrentStreamPosition() {
        // Position getters return -1 with no wrapper, so callers should not treat the result as a
        // valid time without checking.
        if (this.exo == null)
            return -1;

        return this.exo.getCurrentPositionSeconds();
    }

    @Override
    public long getCurrentStreamPositionMS() {
        if (this.exo == null)
            return -1;

        return this.exo.getCurrentPositionMillis();
    }

    // Getters not supported in this mode throw UnsupportedOperationException instead of returning
    // a value.
    @Override
    public Date getCurrentStreamPositionAsDate() {
        throw new UnsupportedOperationException("getCurrentStreamPositionAsDate" + METHOD_NOT_SUPPORTED);
    }

    @Override
    public int getPositionInDVR() {
        int ret = 0;
        // The position is reported only for live streams whose duration is above 0, which
        // getStreamDuration allows only with DVR enabled; otherwise the result is 0.
        if (this.exo != null && this.isLive()) {
            int duration = this.getStreamDuration();
            if (duration > 0) {
                ret = this.exo.getCurrentPositionSeconds();
            }
        }

        return ret;
    }

    @Override
    public long getDVRLength() {
        return getStreamDuration();
    }


    @Override
    public String getStreamsInfo() {
        throw new UnsupportedOperationException("getStreamsInfo" + METHOD_NOT_SUPPORTED);
    }

    @Override
    public int getStreamDuration() {
        if (this.exo == null)
            return 0;

        // Live content without DVR has no usable duration and gives 0; everything else comes from
        // the wrapper in seconds.
        if(this.exo != null && this.isLive() && !isDVREnabled) {
            return 0;
        }

        return this.exo.getDurationSeconds();
    }


    @Override
    public void setFullScreenMode(int iFS) {
        Log.i(TAG, "Calling setFullScreen: " + iFS);
        mFullscreenMode = iFS;
        if(iFS == FULLSCREEN_MODE_NONE && (mVideoWidth != 0 && mVideoHeight != 0)) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = mVideoWidth;
            params.height = mVideoHeight;
            this.setLayoutParams(params);
        }
        else {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.setLayoutParams(params);
        }
        scaledHeight = mVideoHeight;
        scaledWidth = mVideoWidth;
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE);
    }

    @Override
    public void setFullScreen(boolean isFullscreen) {
        if (isFullscreen)
            this.setFullScreenMode(FULLSCREEN_MODE_TOTAL);
        else
            this.setFullScreenMode(FULLSCREEN_MODE_NONE);
    }

    @Override
    public int getFullScreenMode() {
        return this.mFullscreenMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getRawDimensions(widthMeasureSpec, heightMeasureSpec);

        if (mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO) {
            if(scaledHeight == 0 || scaledWidth ==0) {
                setMeasuredDimension(1, 1);
            }
            else {
                doKeepAspectRatio(rawWidth, rawHeight);
            }
        } else if (mFullscreenMode == FULLSCREEN_MODE_NONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (mFullscreenMode == FULLSCREEN_MODE_TOTAL) {
            setMeasuredDimension(rawWidth, rawHeight);
        }
    }

    // A spec size of 0 leaves the earlier raw value in place, so a pass with zero constraints
    // keeps the last known screen size.
    private void getRawDimensions(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        if (specWidth != 0) {
            rawWidth = specWidth;
        }
        if (specHeight != 0) {
            rawHeight = specHeight;
        }
    }

    // Repeats the recalculation until isResizingCompleted accepts the scaled size, then applies
    // it. Each step fits one axis to the screen and scales the other by the same ratio.
    private void doKeepAspectRatio(int screenWidth, int screenHeight) {
        if (isResizingCompleted(screenWidth, screenHeight)) { setScaledDimensions(); }

        else { recalculateScaledWidthAndHeight(screenWidth, screenHeight);doKeepAspectRatio(screenWidth, screenHeight); }
    }

    // Done when both sizes match the screen, or when one matches and the other is smaller than the
    // screen. The extra width and height checks change nothing when the matching side is equal.
    // Example: on a 1080x1920 screen, 1080x607 is accepted.
    public boolean isResizingCompleted(int screenWidth, int screenHeight) {
        boolean isSameSize = (screenWidth == this.scaledWidth) && (screenHeight == this.scaledHeight);
        boolean isSameWidth = screenWidth == this.scaledWidth;
        boolean isSameHeight = screenHeight == this.scaledHeight;
        boolean isWidthSmallerThanScreen = this.scaledWidth < screenWidth;
        boolean isHeightSmallerThanScreen = this.scaledHeight < screenHeight;

        return (isSameSize) || (isSameWidth && isSameHeight)
                || (isSameWidth && (isWidthSmallerThanScreen || isHeightSmallerThanScreen))
                || (isSameHeight && (isWidthSmallerThanScreen || isHeightSmallerThanScreen));
    }

    // Both the measured size and the surface's buffer size are set to the scaled values, so the
    // picture is drawn at the fitted size.
    private void setScaledDimensions() {
        setMeasuredDimension(this.scaledWidth, this.scaledHeight);

        if(this.exo == null) return;
        SurfaceHolder surfaceHolder = this.exo.getSurfaceHolder();
        if(surfaceHolder == null) return;
        surfaceHolder.setFixedSize(this.scaledWidth, this.scaledHeight);
    }

    // A negative difference means the video is larger than the screen on that axis. If it is
    // larger on both axes, the one with the larger overshoot is fitted; if only one axis is
    // larger, that axis is fitted; if it fits on both axes, the axis with the smaller gap is
    // stretched. Example: video 1280x720 on 1080x1920 gives differences -200 and 1200, so the
    // width is fitted to 1080 and the height becomes 607.
    private void recalculateScaledWidthAndHeight(int screenWidth, int screenHeight) {
        int distanceDiffX = screenWidth - this.scaledWidth;
        int distanceDiffY = screenHeight - this.scaledHeight;

        if(distanceDiffX == 0 && distanceDiffY == 0) {
            return;
        }

        boolean isVideoWidthSmallerThanScreen = distanceDiffX < 0;
        boolean isVideoHeightSmallerThanScreen = distanceDiffY < 0;

        if (isVideoWidthSmallerThanScreen && isVideoHeightSmallerThanScreen) {
            // When the width overshoots more than the height, the width is fitted.
            boolean isWidthCloserToScreen = Math.abs(distanceDiffX) > Math.abs(distanceDiffY);

            expandVideoFrameSize(isWidthCloserToScreen, screenWidth, screenHeight);
        }
        else if(isVideoWidthSmallerThanScreen) {
            calculateNewHeight(screenWidth);
        } else if(isVideoHeightSmallerThanScreen) {
            calculateNewWidth(screenHeight);
        } else {
            // When the video fits on both axes, the smaller gap wins. Example: 640x360 on
            // 1080x1920 gives gaps 440 and 1560, so the width grows to 1080 and the height becomes
            // 607.
            boolean isWidthCloserToScreen = Math.abs(distanceDiffX) < Math.abs(distanceDiffY);

            expandVideoFrameSize(isWidthCloserToScreen, screenWidth, screenHeight);
        }
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    private void expandVideoFrameSize(boolean isWidthValueCloserToScreen, int screenWidth, int screenHeight) {
        if(isWidthValueCloserToScreen)
            calculateNewHeight(screenWidth);
        else
            calculateNewWidth(screenHeight);
    }

    /**
     *
     * Sets this.scaledWidth and this.scaledHeight by keeping the aspect ratio
     *
     * @param NEW_WIDTH
     *          New width (the height will be set by keeping the aspect ratio)
     */
    private void calculateNewHeight(int NEW_WIDTH) {
        // Adding 0f makes this float division; the new height is cut down to a whole number, so
        // 1080 times 0.5625 gives 607.
        float aspectRatio = (0f + this.scaledHeight) / this.scaledWidth;

        this.scaledHeight = (int) (NEW_WIDTH * aspectRatio);
        this.scaledWidth = NEW_WIDTH;
    }

    /**
     * Sets this.scaledWidth and this.scaledHeight by keeping the aspect ratio
     *
     * @param NEW_HEIGHT
     *          New height (the width will be set by keeping the aspect ratio)
     */
    private void calculateNewWidth(int NEW_HEIGHT) {
        // Same idea as calculateNewHeight with the axes swapped; the new width is cut down to a
        // whole number.
        float aspectRatio = (0f + this.scaledWidth) / this.scaledHeight;

        this.scaledWidth = (int) (NEW_HEIGHT * aspectRatio);
        this.scaledHeight = NEW_HEIGHT;
    }

    @Override
    public int getBufferingPercentage() {
        if(this.exo != null) {
            return this.exo.getBufferedPercentage();
        }

        return 0;
    }

    // These statistics are not tracked here and always read 0.
    @Override
    public int getBitratesSwitchesUp() {
        return 0;
    }


    @Override
    public int getBitratesSwitchesDown() {
        return 0;
    }

    @Override
    public int getRebuffers() {
        return 0;
    }

    @Override
    public double getRebufferingTime() {
        return 0;
    }


    /**
     * Manual bitrate switching is not supported; this does nothing.
     */
    @Override public void setManualSwitching(boolean bInValue) {
    }


    /**
     * Return the current number of bytes loaded; always 0 here.
     */
    @Override
    public long getBytesLoaded() {
        return 0;
    }


    // Unsupported setters throw; the message is the method name followed by METHOD_NOT_SUPPORTED.
    @Override
    public void setNetSessionMode(int netSessionMode) {
        throw new UnsupportedOperationException("setNetSessionMode" + METHOD_NOT_SUPPORTED);
    }

    @Override
    public void setVideoBufferSize(int amountOfBuffersInQueue) {
        throw new UnsupportedOperationException("setVideoBufferSize" + METHOD_NOT_SUPPORTED);
    }

    @Override
    public TrackGroupArray getAvailableAudioTracks() {
        // The audio-track calls fall back to null or index 0 when there is no wrapper.
        if (this.exo == null) return null;
        return this.exo.getAudioTrackArray();
    }

    @Override
    public void switchAudioTrack(int id) {
        if (this.exo == null) return;
        this.exo.selectAudioTrack(id);
    }

    @Override
    public int getCurrentAudioTrackIndex() {
        if (this.exo == null) return 0;
        return this.exo.getCurrentAudioTrackIndex();
    }


    @Override
    public float getFPS() {

        if (this.exo == null)
            return -1;
        // Caches the latest frame rate in mFps; -1 is returned without a wrapper.
        this.mFps = this.exo.getFrameRate();
        return this.mFps;
    }


    @Override public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        LogManager.log(TAG, "onTimelineChanged");
        // A timeline change starts the progress loop again, which is how updates resume after it
        // stopped in IDLE or ENDED.
        updateProgress();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        LogManager.log(TAG, "onTracksChanged");
        // Runs only if at least one pending index is set; the other is raised to 0. Example: track
        // 2 and format -1 apply as (2, 0), then both go back to -1.
        if(nTrackIndex != -1 || nFormatIndex != -1) {
            nTrackIndex = Math.max(nTrackIndex, 0);
            nFormatIndex = Math.max(nFormatIndex, 0);
            setTrackIndexes(nTrackIndex, nFormatIndex);
            nTrackIndex = -1;
            nFormatIndex = -1;
        }
    }


    @Override
    public void onLoadingChanged(boolean isLoading) {
        LogManager.log(TAG, "onLoadingChanged " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Translates player states into listener events and keeps mBuffering, mSeeking, isResuming
        // and isPlaybackReady in step.
        LogManager.log(TAG, "state [" + playWhenReady + ", " + getStateString(playbackState) + "]");

        switch (playbackState) {
            case Player.STATE_BUFFERING:
                mBuffering = true;
                fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
                break;

            case Player.STATE_ENDED:
                // FINISHED fires before stop(), which then fires STOP_PLAYING and clears the
                // resource's content type.
                isPlaybackReady = false;
                fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
                stop();
                break;

            case Player.STATE_IDLE:
                // IDLE with no stored exception means no error, so the method returns without an
                // event. An IOException goes to the container as a source error, and any other
                // exception is left to the error events already fired.
                Exception lastException = getLastException();
                if (lastException == null)
                    return;

                if (lastException instanceof IOException) {
                    this.videoPlayerContainer.onResourceError((ErrorType.TYPE_SOURCE), lastException);
                }
                break;

            case Player.STATE_READY:
                // Fills in the resource duration first, then fires END_REBUFFERING,
                // SEEKING_SUCCEDEED, START_PLAYING and STARTED in that fixed order, each only if
                // its flag is set.
                checkMediaResourceDuration();

                if (mBuffering){
                    mBuffering = false;
                    fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
                }
                if (mSeeking) {
                    fireEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED);
                    mSeeking = false;
                }

                if(isResuming) {
                    fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING);
                    isResuming = false;
                }

                if (!isPlaybackReady) {
                    isPlaybackReady = true;
                    fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED);
                    // The first READY since play or stop also records the bitrate baseline for
                    // later switch detection.
                    validateBitrateChange();
                }

                break;

            default:
                break;
        }
    }

    // Sets the duration only once per resource; for live content without DVR this stores 0.
    private void checkMediaResourceDuration() {
        if(mMediaResource == null) return;
        if(mMediaResource.isDurationSet()) return;

        int duration = getStreamDuration();
        mMediaResource.setDuration(duration);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        LogManager.error(TAG, "onRepeatModeChanged: " + repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        LogManager.error(TAG, "onShuffleModeEnabledChanged: " + shuffleModeEnabled);
    }

    // Gives readable names for the state log line and "?" for any value not listed.
    private String getStateString(int state) {
        switch (state) {
            case Player.STATE_BUFFERING: return "STATE_BUFFERING";
            case Player.STATE_ENDED: return "STATE_ENDED";
            case Player.STATE_IDLE: return "STATE_IDLE";
            case Player.STATE_READY: return "STATE_READY";
            default: return "?";
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException exoThrowable) {
        LogManager.error(TAG, "ExoPlaybackException on VideoPlayerViewExo", exoThrowable);

        mLastException = getRealException(exoThrowable);
        mLastErrorCode = exoThrowable.type + EXO2_ERROR_BASE;
        mLastHttpErrorCode = getLastHttpErrorCode(exoThrowable.getCause());
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

        LogManager.error(TAG, "onPositionDiscontinuity: " + reason);
    }

    // Shared by the load and DRM error callbacks. The error code is EXO2_ERROR_BASE alone and the
    // HTTP code is always -1, since null is passed in.
    private void doOnExoError(Exception error, String errorSource) {
        LogManager.error(TAG, errorSource, error);

        mLastException = error;
        mLastErrorCode = EXO2_ERROR_BASE;
        mLastHttpErrorCode = getLastHttpErrorCode(null);
        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
    }

    // Takes the inner exception that matches the failure type; an unknown type returns the wrapper
    // exception itself.
    private Exception getRealException(ExoPlaybackException error) {
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                return error.getSourceException();

            case ExoPlaybackException.TYPE_RENDERER:
                return error.getRendererException();

            case ExoPlaybackException.TYPE_UNEXPECTED:
                return error.getUnexpectedException();

            default:
                return error;
        }
    }

    // instanceof is already false for null, so null and any non-HTTP error both give -1.
    private int getLastHttpErrorCode(Throwable httpThrowable) {
        if (httpThrowable != null && httpThrowable instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException httpAnswerError = (HttpDataSource.InvalidResponseCodeException) httpThrowable;
            return httpAnswerError.responseCode;
        }

        return -1;
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        LogManager.log(TAG, "onPlaybackParametersChanged" + playbackParameters);
    }

    @Override
    public void onSeekProcessed() {
        LogManager.log(TAG, "onSeekProcessed");
    }


    // Stores the latest value in mCurrentBitrate; -1 without a wrapper.
    @Override
    public long getCurrentBitrate() {
        if (this.exo == null)
            return -1;
        mCurrentBitrate = this.exo.getCurrentBitrate();
        return mCurrentBitrate;
    }

    // The position loop stops at once if playback was aborted. POSITION_UPDATE fires only after
    // STARTED. Any pending run is removed before a new one is posted, so only one stays queued. No
    // wrapper counts as IDLE, and the loop stops in IDLE or ENDED.
    private void updateProgress() {
        if(abortPlayback) {
            abortPlayback();
            return;
        }

        long position = this.exo == null ? 0 : this.exo.getCurrentPositionMillis();
        if (this.exo != null) {
            this.exo.getCurrentPositionSeconds();
        }

        if (isPlaybackReady) {
            fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
        }

        removeCallbacks(updateProgressAction);

        int playbackState = exo == null ? Player.STATE_IDLE : this.exo.getPlaybackState();

        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            return;
        }

        long delayMs = getDelayMs(position, playbackState);
        postDelayed(updateProgressAction, delayMs);
    }

    // While playing in READY, the next update lands on the next whole second, but at least 200 ms
    // away. Example: 12350 ms waits 650 ms, and 12900 ms waits 100 + 1000 = 1100 ms. In other
    // states it waits 1000 ms. It is reached only when exo is set.
    private long getDelayMs(long position, int playbackState) {
        long delayMs;
        if (this.exo.getPlayWhenReady() && playbackState == Player.STATE_READY) {
            delayMs = 1000 - (position % 1000);
            if (delayMs < 200) {
                delayMs += 1000;
            }
        } else {
            delayMs = 1000;
        }
        return delayMs;
    }


    /**
     * Enable caption output
     */
    public void enableCloseCaptions() {
        // The flag is set even without a wrapper so a later wrapper gets captions; nothing here
        // turns it off.
        closeCaptionsEnabled = true;

        if (this.exo == null)
            return;

        this.exo.enableCloseCaptions();
    }

    public void setTextRendererOutput(TextOutput textOutput) {
        // Cached for later wrappers as well as forwarded now.
        this.textRendererOutput = textOutput;
        if(this.exo == null)
            return;
        this.exo.setTextRendererOutput(textRendererOutput);
    }

    public void clearTextOutput(TextOutput prevTextOutput) {
        // Clearing the cache keeps a recreated wrapper from getting the old output back.
        textRendererOutput = null;
        if(this.exo == null)
            return;
        this.exo.clearTextOutput(prevTextOutput);
    }

    // The metadata listener is not cached, so a wrapper made later does not get it.
    public void setID3MetadataListener(MetadataOutput metadataOutput) {
        if (this.exo != null)
            this.exo.setMetadataListener(metadataOutput);
    }

    /**
     * Setter for the mute operation
     *
     */

    @Override public void mute() {
        // Both mute calls pass exo straight to MuteHelper, even when it is null.
        MuteHelper.mute(this.exo);
    }


    /**
     * Setter for the unmute operation
     *
     */

    @Override public void unmute() {
        MuteHelper.unmute(this.exo);
    }

    @Override
    public void setVolume(float volume) {
        if (this.exo == null)
            return;
        this.exo.setVolume(volume);
    }


    /**
     * Gets the start time of the DVR window
     */
    private long getDVRWindowStartTime() {
        if (this.exo == null)
            return C.TIME_UNSET;

        return this.exo.getWindowStartTime();
    }


    @Override
    public long getCurrentPositionPeriod() {
        if (this.exo == null)
            return C.TIME_UNSET;

        return this.exo.getCurrentPositionPeriod();
    }

    // The first call only records a baseline bitrate. Later calls compare the current bitrate with
    // the baseline, which then moves to the new bitrate. Example: baseline 800000 and current
    // 1200000 counts one switch up and fires 8 once; equal values do nothing.
    private void validateBitrateChange() {
        if (mBitrateBeforeSwitch != -1 && mBitrateBeforeSwitch != getCurrentBitrate()) {
            long newBitrate = getCurrentBitrate();
            if (newBitrate > mBitrateBeforeSwitch) {
                mBitrateSwitchUpCount++;
            }
            else {
                mBitrateSwitchDownCount++;
            }
            mBitrateBeforeSwitch = newBitrate;

            fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
        }
        else if(mBitrateBeforeSwitch == -1){
            mBitrateBeforeSwitch = getCurrentBitrate();
        }
    }

    public void setPlayWhenReady (boolean shouldStartPlay) {
        if (this.exo == null)
            return;
        this.exo.setPlayWhenReady(shouldStartPlay);
    }

    @Override
    public void enableDVRfeatures(boolean isDVREnabled) {
        super.enableDVRfeatures(isDVREnabled);
        this.isDVREnabled = isDVREnabled;
    }

    // The index setters cache their values for iniVideoPlayerViewExo and forward them when a
    // wrapper exists.
    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
        if (this.exo != null)
            this.exo.setTrackIndex(this.trackIndex);
    }

    public void setFormatIndex(int formatIndex) {
        this.formatIndex = formatIndex;
        if (this.exo != null)
            this.exo.setFormatIndex(formatIndex);
    }

    public void setTrackIndexes(int trackIndex, int formatIndex) {
        this.trackIndex = trackIndex;
        this.formatIndex = formatIndex;
        if(this.exo == null) return;
        this.exo.setTrackIndexes(trackIndex, formatIndex);
    }

    public Map<Pair<Integer, Integer>, String> getDataTracks() {
        // A new empty map is returned when there is no wrapper.
        if(this.exo == null) return new HashMap<Pair<Integer, Integer>, String>();
        return this.exo.getDataTracks();
    }

    public void sideload(List<SideloadedCaptionsData> sideloadedCaptionsData) {
        // Only the list reference is kept, and it is given to each later wrapper.
        this.sideloadedCaptionsData = sideloadedCaptionsData;
        if(this.exo == null) return;
        this.exo.sideload(sideloadedCaptionsData);
    }

    @Override
    public void loadExternalVTTResources(SideloadedCaptionsData... values) {
        // Arrays.asList makes a fixed-size list backed by the given array.
        sideload(java.util.Arrays.asList(values));
    }

    // Callbacks the wrapper uses to report video size and chunk loading back to this view.
    public interface VideoStatsEvents {
        void videoSizeChanged(int width, int height);
        void onChunkLoadCompleted();
        void onChunkLoadStarted();
    }
  
  @Override
    public HashMap<Integer, Integer> getAvalialeBitrtaes() {
    // Without a wrapper the base class's bitrate map is returned.
    if (this.exo == null)
        return super.getAvalialeBitrtaes();
    return exo.getAvalialeBitrtaes();
  }


    @Override
    public List<QualityLevel> getQualityLevels() {
        if(this.exo == null) {
            // A new empty list is returned without a wrapper, so getSelectedQualityLevel then
            // gives null.
            return new ArrayList<QualityLevel>();
        }
        return this.exo.getQualityLevels();
    }

    @Override
    public void setQualityLevel(int index) {
        // The index is kept even without a wrapper, but iniVideoPlayerViewExo does not pass it on.
        this.selectedQualityLevel = index;
        if(this.exo == null) {
            return;
        }
        this.exo.setQualityLevel(selectedQualityLevel);
    }

    @Override
    public int getSelectionOverride() {
        if(this.exo == null) {
            return -1;
        }
        return this.exo.getSelectionOverride();
    }

    public int getSelectedQualityLevelIndex() {
        return selectedQualityLevel;
    }

    public QualityLevel getSelectedQualityLevel() {
        List<QualityLevel> qualityLevels = this.getQualityLevels();
        // Gives null for -1, for negative indexes and for indexes past the end of the current
        // list.
        if (selectedQualityLevel < 0 || selectedQualityLevel >= qualityLevels.size()) {
            return null;
        }

        return qualityLevels.get(selectedQualityLevel);
    }

    public int getPlaybackState() {
        // No wrapper reads as STATE_ENDED here, while updateProgress treats the same case as IDLE.
        if(this.exo == null) {
            return Player.STATE_ENDED;
        }
        return this.exo.getPlaybackState();
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        doOnExoError(error, "onLoadError AdaptiveMediaSourceEventListener");
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        videoSizeEvents.onChunkLoadStarted();
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        videoSizeEvents.onChunkLoadCompleted();
    }

    // The remaining media-source and DRM callbacks are accepted and do nothing.
    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        doOnExoError(e, "onDrmSessionManagerError");
    }

    @Override
    public void onDrmKeysLoaded() {

    }

    @Override
    public void onDrmKeysRestored() {

    }

    @Override
    public void onDrmKeysRemoved() {

    }

    @Override
    public void setOfflineStreamKeyProvider(OfflineStreamKeyProvider offlineStreamKeyProvider) {
        this.offlineStreamKeyProvider = offlineStreamKeyProvider;
        if(exo != null) {
            exo.setOfflineStreamKeyProvider(offlineStreamKeyProvider);
        }
    }

    @Override
    public float getPlaybackRate() {
        return this.exo != null ? this.exo.getPlaybackRate() : 1;
    }

    @Override
    public long getBufferAvailable() {
        return this.exo != null ? this.exo.getBufferAvailable() : 0;
    }

    @Override
    public long getLatency() {
        return 0;
    }
}
