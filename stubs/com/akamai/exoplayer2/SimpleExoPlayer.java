// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.akamai.exoplayer2.analytics.AnalyticsListener;
import com.akamai.exoplayer2.drm.DrmSessionManager;
import com.akamai.exoplayer2.host.MediaInfo;
import com.akamai.exoplayer2.metadata.MetadataOutput;
import com.akamai.exoplayer2.source.BaseMediaSource;
import com.akamai.exoplayer2.source.BehindLiveWindowException;
import com.akamai.exoplayer2.source.MediaSource;
import com.akamai.exoplayer2.source.MediaSourceEventListener;
import com.akamai.exoplayer2.source.TrackGroup;
import com.akamai.exoplayer2.source.TrackGroupArray;
import com.akamai.exoplayer2.text.TextOutput;
import com.akamai.exoplayer2.trackselection.TrackSelection;
import com.akamai.exoplayer2.trackselection.TrackSelectionArray;
import com.akamai.exoplayer2.trackselection.TrackSelector;
import com.akamai.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The player. It decodes nothing: preparing reads each source (see {@link BaseMediaSource}) on a
 * loader thread, then, posted on its looper, reports the timeline, the tracks, the source's load
 * events, the video size and READY. The position moves with {@link SystemClock} (times the speed)
 * while READY and playing, and ENDED comes at the duration. Live windows slide in real time; a
 * position the window has left fails with {@link BehindLiveWindowException} at the next load.
 * While playing, a media chunk is loaded every {@link #CHUNK_MS} while there is media left to buffer.
 */
public class SimpleExoPlayer implements Player, TrackSelector.InvalidationListener {
    /**
     * Chunks come at this fixed period. In the library, chunk loading follows the media's segments
     * and the load control.
     */
    static final long CHUNK_MS = 2000;

    private final Handler handler;
    private final int[] rendererTrackTypes;
    private final TrackSelector trackSelector;
    private final LoadControl loadControl;
    private final DrmSessionManager<?> drmSessionManager;

    private final Set<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Set<VideoListener> videoListeners = new CopyOnWriteArraySet<>();
    private final Set<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();

    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private float volume = 1f;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private volatile boolean released;
    private volatile int generation;

    private BaseMediaSource mediaSource;
    private List<BaseMediaSource> leaves;
    private MediaInfo mediaInfo;
    private TrackGroupArray trackGroups;
    private TrackGroupArray[] rendererTrackGroups;
    private TrackSelectionArray trackSelections;
    private Format videoFormat;

    private long preparedRealtimeMs;
    private long basePositionMs;
    private long baseRealtimeMs;
    private long pendingPositionMs = C.TIME_UNSET;

    private final Runnable chunkTick = new Runnable() {
        @Override
        public void run() {
            onChunkTick();
        }
    };

    SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl,
                    DrmSessionManager<?> drmSessionManager, Looper looper) {
        this.handler = new Handler(looper);
        this.rendererTrackTypes = renderersFactory.getRendererTrackTypes();
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        this.drmSessionManager = drmSessionManager;
        trackSelector.init(this);
    }

    // ---- listeners and outputs ----

    @Override
    public void addListener(Player.EventListener listener) {
        if (listener != null && !released) {
            listeners.add(listener);
        }
    }

    public void addVideoListener(VideoListener listener) {
        if (listener != null && !released) {
            videoListeners.add(listener);
        }
    }

    /** No text or metadata track is decoded, so these outputs get nothing. */
    public void addTextOutput(TextOutput output) {
    }

    public void removeTextOutput(TextOutput output) {
    }

    public void addMetadataOutput(MetadataOutput output) {
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        if (listener != null && !released) {
            analyticsListeners.add(listener);
        }
    }

    /** Nothing is drawn: the stand-in decodes nothing. */
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    public void setVideoSurface(Surface surface) {
    }

    public void setVolume(float volume) {
        // The volume is only stored here. The library also applies it to the audio renderers.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    // ---- playback control ----

    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        if (released) {
            return;
        }
        if (!resetPosition && pendingPositionMs == C.TIME_UNSET && mediaInfo != null) {
            pendingPositionMs = getCurrentPosition();
        } else if (resetPosition) {
            pendingPositionMs = C.TIME_UNSET;
        }
        generation++;
        handler.removeCallbacksAndMessages(null);
        mediaSource = (BaseMediaSource) source;
        leaves = null;
        mediaInfo = null;
        trackGroups = null;
        rendererTrackGroups = null;
        trackSelections = null;
        videoFormat = null;
        setState(STATE_BUFFERING);
        final int preparing = generation;
        final List<BaseMediaSource> sources = new ArrayList<>();
        mediaSource.collectLeaves(sources);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                load(preparing, sources);
            }
        }, "StandInLoader");
        loader.setDaemon(true);
        loader.start();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        rebase();
        this.playWhenReady = playWhenReady;
        notifyStateChanged();
        scheduleChunkTick();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekToDefaultPosition() {
        if (mediaInfo == null) {
            pendingPositionMs = C.TIME_UNSET;
            return;
        }
        seekTo(getDefaultPositionMs());
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(getCurrentWindowIndex(), positionMs);
    }

    /** Applies at once; the rebuffering around the new position and its end come posted. */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // windowIndex is ignored here because the timeline always has one window. The library
        // throws IllegalSeekPositionException for an index outside the timeline.
        if (released) {
            return;
        }
        if (mediaInfo == null) {
            pendingPositionMs = positionMs;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long durationMs = getDuration();
        long position = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) {
            position = Math.min(position, durationMs);
        }
        basePositionMs = position + windowOffsetMs(now);
        baseRealtimeMs = now;
        handler.removeCallbacks(chunkTick);
        final boolean atEnd = !mediaInfo.isLive() && durationMs != C.TIME_UNSET && position >= durationMs;
        final int seeking = generation;
        for (Player.EventListener listener : listeners) {
            if (released) {
                return;
            }
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isActive(seeking) || playbackState == STATE_IDLE) {
                    return;
                }
                setState(STATE_BUFFERING);
                if (!isActive(seeking)) {
                    return;
                }
                dispatchChunkLoad(seeking);
                post(seeking, new Runnable() {
                    @Override
                    public void run() {
                        setState(atEnd ? STATE_ENDED : STATE_READY);
                        for (Player.EventListener listener : listeners) {
                            if (released) {
                                return;
                            }
                            listener.onSeekProcessed();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (released) {
            return;
        }
        rebase();
        this.playbackParameters = playbackParameters != null ? playbackParameters : PlaybackParameters.DEFAULT;
        for (Player.EventListener listener : listeners) {
            if (released) {
                return;
            }
            listener.onPlaybackParametersChanged(this.playbackParameters);
        }
        scheduleChunkTick();
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    /** Stops everything: no callback comes after this. */
    @Override
    public void release() {
        if (released) {
            return;
        }
        rebase();
        released = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        playbackState = STATE_IDLE;
        listeners.clear();
        videoListeners.clear();
        analyticsListeners.clear();
    }

    // ---- timeline and position ----

    @Override
    public Timeline getCurrentTimeline() {
        if (mediaInfo == null) {
            return Timeline.EMPTY;
        }
        long offsetMs = windowOffsetMs(SystemClock.elapsedRealtime());
        Timeline.Window window = new Timeline.Window();
        window.defaultPositionMs = getDefaultPositionMs();
        window.windowStartTimeMs = mediaInfo.isLive() && mediaInfo.getWindowStartTimeMs() != C.TIME_UNSET
                ? mediaInfo.getWindowStartTimeMs() + offsetMs : C.TIME_UNSET;
        Timeline.Period period = new Timeline.Period();
        period.positionInWindowMs = -offsetMs;
        return new SingleWindowTimeline(window, period);
    }

    @Override
    public int getCurrentPeriodIndex() {
        return 0;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        return mediaInfo == null ? C.TIME_UNSET : mediaInfo.getDurationMs();
    }

    @Override
    public long getCurrentPosition() {
        if (mediaInfo == null) {
            return pendingPositionMs == C.TIME_UNSET ? 0 : pendingPositionMs;
        }
        long now = SystemClock.elapsedRealtime();
        return Math.max(0, periodPositionMs(now) - windowOffsetMs(now));
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }

    /** Media is buffered up to the load control's maximum buffer ahead of the position. */
    @Override
    public long getBufferedPosition() {
        long position = getCurrentPosition();
        if (mediaInfo == null) {
            return position;
        }
        // The full maximum buffer counts as buffered at once, with nothing loaded. The library
        // reports only the media it has actually loaded.
        long buffered = position + loadControl.getMaxBufferMs();
        long durationMs = getDuration();
        return durationMs == C.TIME_UNSET ? buffered : Math.min(buffered, durationMs);
    }

    @Override
    public int getBufferedPercentage() {
        long durationMs = getDuration();
        if (durationMs == C.TIME_UNSET) {
            return 0;
        }
        if (durationMs == 0) {
            return 100;
        }
        return (int) Math.max(0, Math.min(100, getBufferedPosition() * 100 / durationMs));
    }

    /** The selected video format; null before the tracks are known or without video. */
    public Format getVideoFormat() {
        // Here this is set from the track selection, whereas the library sets it from the format a
        // video renderer actually receives.
        return videoFormat;
    }

    // ---- track selection ----

    @Override
    public void onTrackSelectionsInvalidated() {
        if (released || rendererTrackGroups == null) {
            return;
        }
        final int current = generation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isActive(current) && rendererTrackGroups != null) {
                    reselectTracks(current);
                }
            }
        });
    }

    private void reselectTracks(int current) {
        Format previous = videoFormat;
        if (!selectTracks(current)) {
            return;
        }
        if (videoFormat != null && videoFormat != previous) {
            final MediaSourceEventListener.MediaLoadData data = new MediaSourceEventListener.MediaLoadData();
            leaves.get(0).dispatch(guard(current), new BaseMediaSource.EventCall() {
                @Override
                public void send(MediaSourceEventListener listener) {
                    listener.onDownstreamFormatChanged(0, periodId(), data);
                }
            });
            if (previous == null || previous.width != videoFormat.width || previous.height != videoFormat.height) {
                notifyVideoSize(current);
            }
        }
    }

    /** Selects the tracks; tells the listeners when the selection changed. False if the player went away. */
    private boolean selectTracks(int current) {
        TrackSelectionArray selections = trackSelector.selectTracks(rendererTrackTypes, rendererTrackGroups);
        if (trackSelections != null && sameSelections(trackSelections, selections)) {
            return true;
        }
        trackSelections = selections;
        videoFormat = null;
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            if (rendererTrackTypes[i] == C.TRACK_TYPE_VIDEO && selections.get(i) != null) {
                videoFormat = selections.get(i).getSelectedFormat();
            }
        }
        for (Player.EventListener listener : listeners) {
            if (released) {
                return false;
            }
            listener.onTracksChanged(trackGroups, selections);
        }
        return isActive(current);
    }

    private static boolean sameSelections(TrackSelectionArray a, TrackSelectionArray b) {
        for (int i = 0; i < a.length; i++) {
            TrackSelection x = a.get(i);
            TrackSelection y = b.get(i);
            if (x == null || y == null ? x != y : x.getSelectedFormat() != y.getSelectedFormat()) {
                return false;
            }
        }
        return true;
    }

    /** Video variants form one adaptive group; each audio rendition and text track a group of its own. */
    private void mapTracks(List<MediaInfo> infos) {
        List<List<TrackGroup>> perRenderer = new ArrayList<>();
        List<TrackGroup> all = new ArrayList<>();
        for (int type : rendererTrackTypes) {
            List<TrackGroup> groups = new ArrayList<>();
            for (MediaInfo info : infos) {
                if (type == C.TRACK_TYPE_VIDEO && !info.getVideoFormats().isEmpty()) {
                    groups.add(new TrackGroup(info.getVideoFormats().toArray(new Format[0])));
                } else if (type == C.TRACK_TYPE_AUDIO) {
                    for (Format format : info.getAudioFormats()) {
                        groups.add(new TrackGroup(format));
                    }
                } else if (type == C.TRACK_TYPE_TEXT) {
                    for (Format format : info.getTextFormats()) {
                        groups.add(new TrackGroup(format));
                    }
                }
            }
            perRenderer.add(groups);
            all.addAll(groups);
        }
        rendererTrackGroups = new TrackGroupArray[rendererTrackTypes.length];
        for (int i = 0; i < rendererTrackGroups.length; i++) {
            rendererTrackGroups[i] = new TrackGroupArray(perRenderer.get(i).toArray(new TrackGroup[0]));
        }
        trackGroups = new TrackGroupArray(all.toArray(new TrackGroup[0]));
    }

    // ---- preparation ----

    /** On the loader thread: reads each source and gets the keys of protected content. */
    private void load(final int preparing, final List<BaseMediaSource> sources) {
        final List<MediaInfo> infos = new ArrayList<>();
        for (BaseMediaSource source : sources) {
            final MediaSourceEventListener.LoadEventInfo loadInfo = new MediaSourceEventListener.LoadEventInfo();
            final MediaSourceEventListener.MediaLoadData loadData = new MediaSourceEventListener.MediaLoadData();
            source.dispatch(guard(preparing), new BaseMediaSource.EventCall() {
                @Override
                public void send(MediaSourceEventListener listener) {
                    listener.onLoadStarted(0, periodId(), loadInfo, loadData);
                }
            });
            try {
                infos.add(source.load());
            } catch (final IOException e) {
                source.dispatch(guard(preparing), new BaseMediaSource.EventCall() {
                    @Override
                    public void send(MediaSourceEventListener listener) {
                        listener.onLoadError(0, periodId(), loadInfo, loadData, e, false);
                    }
                });
                fail(ExoPlaybackException.createForSource(e), preparing);
                return;
            }
            source.dispatch(guard(preparing), new BaseMediaSource.EventCall() {
                @Override
                public void send(MediaSourceEventListener listener) {
                    listener.onLoadCompleted(0, periodId(), loadInfo, loadData);
                }
            });
        }
        MediaInfo info = infos.get(0);
        if (info.getDrmInitData() != null) {
            if (drmSessionManager == null) {
                fail(ExoPlaybackException.createForRenderer(
                        new IllegalStateException("Media requires a DrmSessionManager")), preparing);
                return;
            }
            try {
                drmSessionManager.acquireKeys(info.getDrmInitData());
            } catch (DrmSessionManager.DrmSessionException e) {
                fail(ExoPlaybackException.createForRenderer(e), preparing);
                return;
            }
        }
        // Posted after the load events above, so listeners see them first.
        post(preparing, new Runnable() {
            @Override
            public void run() {
                onLoaded(preparing, sources, infos);
            }
        });
    }

    private void onLoaded(int preparing, List<BaseMediaSource> sources, List<MediaInfo> infos) {
        leaves = sources;
        mediaInfo = infos.get(0);
        long now = SystemClock.elapsedRealtime();
        preparedRealtimeMs = now;
        long start = pendingPositionMs != C.TIME_UNSET ? pendingPositionMs : getDefaultPositionMs();
        pendingPositionMs = C.TIME_UNSET;
        long durationMs = getDuration();
        basePositionMs = durationMs == C.TIME_UNSET ? Math.max(0, start) : Math.max(0, Math.min(start, durationMs));
        baseRealtimeMs = now;
        onSourceInfoLoaded(preparing, infos);
    }

    /** The timeline is known; without chunkless preparation a chunk is loaded to learn the formats. */
    private void onSourceInfoLoaded(final int preparing, final List<MediaInfo> infos) {
        Timeline timeline = getCurrentTimeline();
        for (Player.EventListener listener : listeners) {
            if (released) {
                return;
            }
            listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED);
        }
        for (Player.EventListener listener : listeners) {
            if (released) {
                return;
            }
            listener.onLoadingChanged(true);
        }
        if (!isActive(preparing)) {
            return;
        }
        if (leaves.get(0).loadsChunkToPrepare()) {
            dispatchChunkLoad(preparing);
        }
        post(preparing, new Runnable() {
            @Override
            public void run() {
                onTracksKnown(preparing, infos);
            }
        });
    }

    /** Tracks are selected and the first media is buffered. */
    private void onTracksKnown(final int preparing, List<MediaInfo> infos) {
        mapTracks(infos);
        if (!selectTracks(preparing)) {
            return;
        }
        for (BaseMediaSource source : leaves) {
            source.dispatch(guard(preparing), new BaseMediaSource.EventCall() {
                @Override
                public void send(MediaSourceEventListener listener) {
                    listener.onMediaPeriodCreated(0, periodId());
                    listener.onReadingStarted(0, periodId());
                }
            });
        }
        dispatchChunkLoad(preparing);
        post(preparing, new Runnable() {
            @Override
            public void run() {
                onBuffered(preparing);
            }
        });
    }

    /** The first frame can be shown: video size, READY (ENDED when starting at the end). */
    private void onBuffered(int preparing) {
        if (videoFormat != null && !notifyVideoSize(preparing)) {
            return;
        }
        long durationMs = getDuration();
        boolean atEnd = !mediaInfo.isLive() && durationMs != C.TIME_UNSET && basePositionMs >= durationMs;
        setState(atEnd ? STATE_ENDED : STATE_READY);
        if (isActive(preparing) && videoFormat != null) {
            for (VideoListener listener : videoListeners) {
                if (released) {
                    return;
                }
                // This is sent even though no surface is ever used. The library reports the first
                // frame only once one is rendered to a surface.
                listener.onRenderedFirstFrame();
            }
        }
    }

    private void post(final int expectedGeneration, final Runnable step) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isActive(expectedGeneration)) {
                    step.run();
                }
            }
        });
    }

    /** Reports the error, then IDLE (unless a listener prepared again meanwhile); posted after the load events. */
    private void fail(final ExoPlaybackException error, final int current) {
        post(current, new Runnable() {
            @Override
            public void run() {
                rebase();
                playbackState = STATE_IDLE;
                handler.removeCallbacks(chunkTick);
                for (Player.EventListener listener : listeners) {
                    if (released) {
                        return;
                    }
                    listener.onPlayerError(error);
                }
                if (!isActive(current)) {
                    return;
                }
                for (Player.EventListener listener : listeners) {
                    if (released) {
                        return;
                    }
                    listener.onPlayerStateChanged(playWhenReady, STATE_IDLE);
                }
            }
        });
    }

    private boolean notifyVideoSize(int current) {
        for (VideoListener listener : videoListeners) {
            if (released) {
                return false;
            }
            // Rotation 0 and pixel ratio 1 are fixed here, whereas the library passes the rotation
            // and pixel aspect ratio of the format being decoded.
            listener.onVideoSizeChanged(videoFormat.width, videoFormat.height, 0, 1f);
        }
        return isActive(current);
    }

    /** A media chunk of the video source: its load events. */
    private void dispatchChunkLoad(int current) {
        // The load infos are built with no arguments, and completion follows the start at once.
        // The library's events carry the data spec, bytes loaded and timings of a real load.
        final MediaSourceEventListener.LoadEventInfo loadInfo = new MediaSourceEventListener.LoadEventInfo();
        final MediaSourceEventListener.MediaLoadData loadData = new MediaSourceEventListener.MediaLoadData();
        leaves.get(0).dispatch(guard(current), new BaseMediaSource.EventCall() {
            @Override
            public void send(MediaSourceEventListener listener) {
                listener.onLoadStarted(0, periodId(), loadInfo, loadData);
                listener.onLoadCompleted(0, periodId(), loadInfo, loadData);
            }
        });
    }

    private void onChunkTick() {
        if (released || mediaInfo == null) {
            return;
        }
        long durationMs = getDuration();
        long now = SystemClock.elapsedRealtime();
        if (!mediaInfo.isLive() && durationMs != C.TIME_UNSET && periodPositionMs(now) >= durationMs) {
            setState(STATE_ENDED);
            return;
        }
        // The live window slid past the position: what is there is gone from the server.
        if (mediaInfo.isLive() && periodPositionMs(now) < windowOffsetMs(now)) {
            handler.removeCallbacks(chunkTick);
            fail(ExoPlaybackException.createForSource(new BehindLiveWindowException()), generation);
            return;
        }
        if (mediaInfo.isLive() || durationMs == C.TIME_UNSET || getBufferedPosition() < durationMs) {
            dispatchChunkLoad(generation);
        }
        scheduleChunkTick();
    }

    private void scheduleChunkTick() {
        handler.removeCallbacks(chunkTick);
        if (released || mediaInfo == null || playbackState != STATE_READY || !playWhenReady) {
            return;
        }
        long delayMs = CHUNK_MS;
        long durationMs = getDuration();
        if (!mediaInfo.isLive() && durationMs != C.TIME_UNSET) {
            long remainingMs = (long) Math.ceil(
                    (durationMs - periodPositionMs(SystemClock.elapsedRealtime())) / playbackParameters.speed);
            delayMs = Math.max(0, Math.min(delayMs, remainingMs));
        }
        handler.postDelayed(chunkTick, delayMs);
    }

    // ---- state and clock ----

    private void setState(int state) {
        if (playbackState == state) {
            return;
        }
        rebase();
        playbackState = state;
        notifyStateChanged();
        scheduleChunkTick();
    }

    private void notifyStateChanged() {
        for (Player.EventListener listener : listeners) {
            if (released) {
                return;
            }
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        // Analytics listeners get only state changes, and without an EventTime. The library's
        // AnalyticsListener takes an EventTime first and also receives load, track and video
        // events.
        for (AnalyticsListener listener : analyticsListeners) {
            if (released) {
                return;
            }
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** For live media, how far the window has slid since preparation. */
    private long windowOffsetMs(long nowMs) {
        return mediaInfo != null && mediaInfo.isLive() ? nowMs - preparedRealtimeMs : 0;
    }

    private long getDefaultPositionMs() {
        if (mediaInfo == null || !mediaInfo.isLive()) {
            return 0;
        }
        return Math.max(0, mediaInfo.getDurationMs() - mediaInfo.getLiveOffsetMs());
    }

    /** The position in the period (the window's frame at preparation). */
    private long periodPositionMs(long nowMs) {
        long position = basePositionMs;
        if (playbackState == STATE_READY && playWhenReady && !released) {
            position += (long) ((nowMs - baseRealtimeMs) * playbackParameters.speed);
        }
        if (mediaInfo != null && mediaInfo.getDurationMs() != C.TIME_UNSET) {
            position = Math.min(position, windowOffsetMs(nowMs) + mediaInfo.getDurationMs());
        }
        return position;
    }

    private void rebase() {
        long now = SystemClock.elapsedRealtime();
        basePositionMs = periodPositionMs(now);
        baseRealtimeMs = now;
    }

    private boolean isActive(int expectedGeneration) {
        return !released && generation == expectedGeneration;
    }

    private BaseMediaSource.Guard guard(final int expectedGeneration) {
        return new BaseMediaSource.Guard() {
            @Override
            public boolean active() {
                return isActive(expectedGeneration);
            }
        };
    }

    private MediaSource.MediaPeriodId periodId() {
        return new MediaSource.MediaPeriodId();
    }

    /** One window holding one period. */
    private static final class SingleWindowTimeline extends Timeline {
        private final Window window;
        private final Period period;

        SingleWindowTimeline(Window window, Period period) {
            this.window = window;
            this.period = period;
        }

        @Override
        public int getWindowCount() {
            return 1;
        }

        @Override
        public Window getWindow(int windowIndex, Window out) {
            if (windowIndex != 0) {
                throw new IndexOutOfBoundsException();
            }
            // Only the start time and default position are copied. The library's windows also
            // carry the duration, whether the window is seekable and whether it is dynamic.
            out.windowStartTimeMs = window.windowStartTimeMs;
            out.defaultPositionMs = window.defaultPositionMs;
            return out;
        }

        @Override
        public Period getPeriod(int periodIndex, Period out) {
            if (periodIndex != 0) {
                throw new IndexOutOfBoundsException();
            }
            out.positionInWindowMs = period.positionInWindowMs;
            return out;
        }
    }
}
