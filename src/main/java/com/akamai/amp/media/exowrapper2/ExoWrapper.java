/*
 * Wraps an ExoPlayer SimpleExoPlayer for a player view. It turns a MediaResource into an internal
 * Intent, builds a track selector, an optional DRM session manager and the player, then builds a
 * DASH, SmoothStreaming, HLS or progressive media source, which may be merged with sideloaded
 * caption sources, and prepares it. Settings made while no player exists (surfaces, text output,
 * listeners, autoplay, max bitrate, captions) are kept in fields and applied when the next player
 * is built. releasePlayer saves play-when-ready and the resume window and position, and the next
 * initializePlayer seeks there before preparing. Track queries and overrides go through the
 * DefaultTrackSelector by renderer index, and a nested listener logs decoder errors, re-prepares
 * when playback falls behind a live window, and reapplies quality and caption choices whenever
 * playback becomes ready.
 */
package com.akamai.amp.media.exowrapper2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.akamai.amp.downloader.OfflineStreamKeyProvider;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.VideoPlayerViewExo;
import com.akamai.amp.media.elements.DRMKey;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LogManager;
import com.akamai.exoplayer2.C;
import com.akamai.exoplayer2.DefaultRenderersFactory;
import com.akamai.exoplayer2.ExoPlaybackException;
import com.akamai.exoplayer2.ExoPlayerFactory;
import com.akamai.exoplayer2.Format;
import com.akamai.exoplayer2.PlaybackParameters;
import com.akamai.exoplayer2.PlaybackPreparer;
import com.akamai.exoplayer2.Player;
import com.akamai.exoplayer2.SimpleExoPlayer;
import com.akamai.exoplayer2.Timeline;
import com.akamai.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.akamai.exoplayer2.drm.DefaultDrmSessionManager;
import com.akamai.exoplayer2.drm.DrmSessionManager;
import com.akamai.exoplayer2.drm.FrameworkMediaCrypto;
import com.akamai.exoplayer2.drm.FrameworkMediaDrm;
import com.akamai.exoplayer2.drm.HttpMediaDrmCallback;
import com.akamai.exoplayer2.drm.UnsupportedDrmException;
import com.akamai.exoplayer2.mediacodec.MediaCodecRenderer;
import com.akamai.exoplayer2.mediacodec.MediaCodecUtil;
import com.akamai.exoplayer2.metadata.Metadata;
import com.akamai.exoplayer2.metadata.MetadataOutput;
import com.akamai.exoplayer2.offline.FilteringManifestParser;
import com.akamai.exoplayer2.offline.StreamKey;
import com.akamai.exoplayer2.source.BehindLiveWindowException;
import com.akamai.exoplayer2.source.ConcatenatingMediaSource;
import com.akamai.exoplayer2.source.ExtractorMediaSource;
import com.akamai.exoplayer2.source.MediaSource;
import com.akamai.exoplayer2.source.MediaSourceEventListener;
import com.akamai.exoplayer2.source.MergingMediaSource;
import com.akamai.exoplayer2.source.SingleSampleMediaSource;
import com.akamai.exoplayer2.source.TrackGroup;
import com.akamai.exoplayer2.source.TrackGroupArray;
import com.akamai.exoplayer2.source.dash.DashMediaSource;
import com.akamai.exoplayer2.source.dash.manifest.DashManifestParser;
import com.akamai.exoplayer2.source.hls.HlsMediaSource;
import com.akamai.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.akamai.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.akamai.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.akamai.exoplayer2.text.TextOutput;
import com.akamai.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.akamai.exoplayer2.trackselection.DefaultTrackSelector;
import com.akamai.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.akamai.exoplayer2.trackselection.MappingTrackSelector;
import com.akamai.exoplayer2.trackselection.TrackSelection;
import com.akamai.exoplayer2.trackselection.TrackSelectionArray;
import com.akamai.exoplayer2.upstream.DataSource;
import com.akamai.exoplayer2.upstream.DefaultBandwidthMeter;
import com.akamai.exoplayer2.upstream.HttpDataSource;
import com.akamai.exoplayer2.util.AMPPreSettings;
import com.akamai.exoplayer2.util.EventLogger;
import com.akamai.exoplayer2.util.Log;
import com.akamai.exoplayer2.util.LowLatencySettings;
import com.akamai.exoplayer2.util.MimeTypes;
import com.akamai.exoplayer2.util.Util;
import com.akamai.exoplayer2.video.VideoListener;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Plays media using {@link SimpleExoPlayer}.
 */
public class ExoWrapper implements PlaybackPreparer, VideoListener, IMuteable {
    /**
     * These two references are set together with the player and adaptive-source listeners in
     * setVideoPlayerAsErrorListener.
     */
    private MediaSourceEventListener extractorMediaSourceEventListener;
    private DefaultDrmSessionEventListener defaultDrmSessionManagerEventListener;

    /**
     * Maps numeric message ids to English strings in place of Android resources, so error messages
     * can be produced without an app resource table.
     */
    public class R {
        public class string {
            public static final int unexpected_intent_action = 0;
            public static final int error_drm_not_supported = 1;
            public static final int error_drm_unsupported_scheme = 2;
            public static final int error_drm_unknown = 3;
            public static final int error_no_decoder = 4;
            public static final int error_no_secure_decoder = 5;
            public static final int error_querying_decoders = 6;
            public static final int error_instantiating_decoder = 7;
            public static final int error_unsupported_video = 8;
            public static final int error_unsupported_audio = 9;
        }

        /**
         * Filled by an instance initializer, so each R instance builds its own map; the "%1"
         * placeholders are returned as they stand and are not filled in here.
         */
        private final Map<Integer, String> resourceNames;

        {
            resourceNames = new HashMap<Integer, String>() {
                {
                    put(string.unexpected_intent_action, "Unexpected intent action: %1");
                    put(string.error_drm_not_supported, "Protected content not supported on API levels below 18");
                    put(string.error_drm_unsupported_scheme, "This device does not support the required DRM scheme");
                    put(string.error_drm_unknown, "An unknown DRM error occurred");
                    put(string.error_no_decoder, "This device does not provide a decoder for %1");
                    put(string.error_no_secure_decoder, "This device does not provide a secure decoder for %1");
                    put(string.error_querying_decoders, "Unable to query device decoders");
                    put(string.error_instantiating_decoder, "Unable to instantiate decoder %1");
                    put(string.error_unsupported_video, "Media includes video tracks, but none are playable by this device");
                    put(string.error_unsupported_audio, "Media includes audio tracks, but none are playable by this device");
                }
            };
        }

        /**
         * An unknown id falls back to an empty string rather than null, so callers can log the
         * result without a null check. Example: getResource(42) returns "".
         */
        public String getResource(int messageId) {
            if (resourceNames.containsKey(messageId)) {
                return resourceNames.get(messageId);
            }
            return "";
        }
    }

    /**
     * Runs onCreate at once, so a new wrapper already has autoplay on, no resume position, a data
     * source factory, a handler and the default cookie manager, but no player yet.
     */
    public ExoWrapper(Context context) {
        setContext(context);
        onCreate(null);
    }

    /**
     * The bundle is not read. Handler() binds to the looper of the calling thread, so media-source
     * and DRM callbacks posted through mainHandler run on the thread that created the wrapper, and
     * that thread needs a looper.
     */
    public void onCreate(Bundle savedInstanceState) {
        shouldAutoPlay = true;
        clearResumePosition();
        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        // Installs a process-wide cookie manager that accepts cookies only from the server that
        // set them; the identity check avoids replacing it each time a wrapper is created.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
    }

    /**
     * Above API 23 the player lives from onStart to onStop; at 23 and below it lives from onResume
     * to onPause, so only one method of each pair builds or releases.
     */
    public void onStart() {
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
        }
    }

    /**
     * On newer API levels this also builds a player when onStart left none, for example because
     * isAppInBackground was set; if onStart already built one, player is non-null and nothing
     * happens.
     */
    public void onResume() {
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer();
        }
    }

    public void onPause() {
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    public void onStop() {
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    public void preparePlayback() {
        initializePlayer();
    }

    /**
     * Works in two phases: the player and its selector are built only when player is null, while
     * the media source is rebuilt and prepared on every call. Returning early in the background
     * leaves any existing player untouched.
     */
    private void initializePlayer() {
        // The intent is rebuilt from mediaResource on each call, so a resource set through
        // setMediaResource takes effect on the next call.
        Intent intent = getIntent();
        if (VideoPlayerContainer.isAppInBackground) {
            return;
        }
        boolean needNewPlayer = player == null;

        // Starts the SNTP client used for low-latency timing on every call while low latency is
        // on, before any player work.
        if (AMPPreSettings.getPreSettingsInstance().getLowLatencySettings().isLowLatencyTurnedOn()) {
            AMPPreSettings.getPreSettingsInstance().getLowLatencySettings().startSntpClient();
        }

        if (needNewPlayer) {
            TrackSelection.Factory adaptiveTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            // Each new player gets a fresh adaptive selector, so overrides from a released player
            // do not carry over; a chosen quality level is reapplied later by onStateReady.
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            // maxBitrate is pushed into the selector only here, so setMaxBitrate affects the next
            // player created, not the current one.
            setDefaultMaxBitrate();

            // Resetting this makes onTracksChanged treat the first track set of the new player as
            // new, so unsupported tracks are reported again.
            lastSeenTrackGroupArray = null;
            eventLogger = new EventLogger(trackSelector);

            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            // getIntent only ever adds DRM_SCHEME_EXTRA, and only when the resource has a selected
            // scheme; without it the player is built with a null DRM session manager.
            if (intent.hasExtra(DRM_SCHEME_EXTRA) || intent.hasExtra(DRM_SCHEME_UUID_EXTRA)) {
                String drmLicenseUrl = intent.getStringExtra(DRM_LICENSE_URL_EXTRA);
                String[] drmKeyRequestProperties = intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES_EXTRA);
                boolean multiSession = intent.getBooleanExtra(DRM_MULTI_SESSION_EXTRA, false);
                int errorStringId = R.string.error_drm_unknown;
                // Below API 18 the not-supported message is chosen without trying to build a
                // session manager.
                if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    errorStringId = R.string.error_drm_not_supported;
                } else {
                    try {
                        String schemeDataExtra = intent.hasExtra(DRM_SCHEME_EXTRA) ? DRM_SCHEME_EXTRA : DRM_SCHEME_UUID_EXTRA;
                        // Util.getDrmUuid accepts a scheme name or a UUID string; a value it does
                        // not know yields null and the unsupported-scheme message.
                        UUID drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(schemeDataExtra));
                        if (drmSchemeUuid == null) {
                            errorStringId = R.string.error_drm_unsupported_scheme;
                        } else {
                            drmSessionManager =
                                    buildDrmSessionManagerV18(drmSchemeUuid, drmLicenseUrl, drmKeyRequestProperties,
                                            multiSession);
                        }
                    } catch (UnsupportedDrmException e) {
                        // REASON_UNSUPPORTED_SCHEME maps to the unsupported-scheme message; any
                        // other reason keeps the generic unknown DRM message.
                        errorStringId = e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                                ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown;
                    }
                }
                // Protected content without a session manager stops here: the message is logged,
                // no player is created, player stays null and a later call tries again from the
                // start.
                if (drmSessionManager == null) {
                    showToast(errorStringId);
                    return;
                }
            }

            // getIntent never puts this extra, so it reads false here and, when extension
            // renderers are enabled, the mode comes out as ON rather than PREFER.
            boolean preferExtensionDecoders =
                    intent.getBooleanExtra(PREFER_EXTENSION_DECODERS_EXTRA, false);
            @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode =
                    DataSourceBuilder.useExtensionRenderers()
                            ? (preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(context, extensionRendererMode);

            // The load control comes from the shared pre-settings and the bandwidth meter is
            // static, so all wrappers in the process feed the same meter.
            player = ExoPlayerFactory.newSimpleInstance(context, renderersFactory, trackSelector,
                    AMPPreSettings.getPreSettingsInstance().getDefaultLoadControl(), drmSessionManager, BANDWIDTH_METER);
            // The internal listener handles errors, state and track changes; onPlayerCreated then
            // adds the external listeners, surfaces and caption state.
            player.addListener(new PlayerEventListener());
            player.addMetadataOutput(defaultMetaDataOutput);
            // shouldAutoPlay carries the play-when-ready saved by releasePlayer or set through
            // setPlayWhenReady while no player existed.
            player.setPlayWhenReady(shouldAutoPlay);
            onPlayerCreated();
        }

        String action = intent.getAction();
        Uri[] uris;
        String[] extensions;
        // getIntent always sets ACTION_VIEW, so within this class the single-URI branch is the one
        // taken; the list branch reads parallel URI and extension arrays.
        if (ACTION_VIEW.equals(action)) {
            uris = new Uri[]{intent.getData()};
            extensions = new String[]{intent.getStringExtra(EXTENSION_EXTRA)};
        } else if (ACTION_VIEW_LIST.equals(action)) {
            String[] uriStrings = intent.getStringArrayExtra(URI_LIST_EXTRA);
            uris = new Uri[uriStrings.length];
            for (int i = 0; i < uriStrings.length; i++) {
                uris[i] = Uri.parse(uriStrings[i]);
            }
            // Without an extension list, a null-filled array of the same length lets each URI fall
            // back to extension detection in buildMediaSource.
            extensions = intent.getStringArrayExtra(EXTENSION_LIST_EXTRA);
            if (extensions == null) {
                extensions = new String[uriStrings.length];
            }
        } else {
            showToast(getString(R.string.unexpected_intent_action, action));
            return;
        }

        Uri videoUri = intent.getData();
        // Without a media resource the intent has no data, so a player can exist with nothing
        // prepared until play supplies a resource.
        if (videoUri == null) {
            return;
        }

        MediaSource[] mediaSources = new MediaSource[uris.length];
        for (int i = 0; i < uris.length; i++) {
            mediaSources[i] = buildMediaSource(uris[i], extensions[i], mainHandler, adaptiveMediaSourceEventListener);
        }
        // A single URI is used directly; several are played back to back through a
        // ConcatenatingMediaSource, for example two URIs give a timeline with two windows.
        mediaSource = mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);

        // Runs before prepare so sideloaded captions are merged into mediaSource first and the
        // merged source is the one prepared.
        checkAddSubtitles();

        // play sets resumeWindow to 0 and releasePlayer saves the current window, so both lead to
        // a seek; clearResumePosition sets INDEX_UNSET, which skips it.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        // resetPosition is true only without a resume position, so the seek above is kept;
        // resetState false keeps the old timeline and tracks until the new source replaces them.
        player.prepare(mediaSource, !haveResumePosition, false);
        // Clearing the flag stops onPositionDiscontinuity from overwriting the resume position
        // once playback has been prepared again.
        inErrorState = false;
        updateButtonVisibilities();
    }

    /**
     * The license URL and key-request headers come from the intent; the callback fetches licenses
     * through its own HTTP data source factory from DataSourceBuilder.
     */
    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManagerV18(UUID uuid,
                                                                              String licenseUrl, String[] keyRequestPropertiesArray, boolean multiSession) throws UnsupportedDrmException {
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl,
                buildHttpDataSourceFactory(false));
        if (keyRequestPropertiesArray != null) {
            // The array holds name/value pairs; stepping by two and stopping before length - 1
            // drops an unpaired last element. Example: {"A","1","B"} sets only A=1.
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],
                        keyRequestPropertiesArray[i + 1]);
            }
        }

        DefaultDrmSessionManager defaultDrmSessionManager = null;
        // Either branch builds the manager from the same arguments and registers noOpDRMListener
        // on mainHandler, so its callbacks arrive on the wrapper's thread.
        if (LogManager.isLogEnabled()) {
            defaultDrmSessionManager = new DefaultDrmSessionManager<>(uuid, FrameworkMediaDrm.newInstance(uuid), drmCallback, null, multiSession);
            defaultDrmSessionManager.addListener(mainHandler, noOpDRMListener);
        } else {
            defaultDrmSessionManager = new DefaultDrmSessionManager<>(uuid, FrameworkMediaDrm.newInstance(uuid), drmCallback, null, multiSession);
            defaultDrmSessionManager.addListener(mainHandler, noOpDRMListener);
        }
        return defaultDrmSessionManager;
    }

    /**
     * Receives DRM session events and ignores all four of them; it is registered on each session
     * manager built above.
     */
    private DefaultDrmSessionEventListener noOpDRMListener = new DefaultDrmSessionEventListener() {
        @Override
        public void onDrmSessionManagerError(Exception e) {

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
    };

    /**
     * Play-when-ready and the position are saved before release, so the next initializePlayer
     * resumes where playback stopped. The error listeners are kept for the next player.
     */
    public void releasePlayer() {
        // Without a player nothing is saved, so calling stop or onDestroy a second time keeps the
        // position saved by the first call.
        if (player != null) {
            shouldAutoPlay = player.getPlayWhenReady();
            updateResumePosition();
            player.release();
            player = null;
            // With the selector gone, the track query methods return their empty or default values
            // until a new player exists.
            trackSelector = null;
            eventLogger = null;
        }
    }

    /**
     * Has to run while the player is still valid, before release; a negative content position is
     * clamped to 0.
     */
    private void updateResumePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = Math.max(0, player.getContentPosition());
    }

    /**
     * INDEX_UNSET makes the next initializePlayer skip the seek and prepare with a position reset,
     * so playback starts from the timeline's default position.
     */
    private void clearResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param useBandwidthMeter Ignored.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // Both builders delegate to DataSourceBuilder; the flag passed in does not change the
        // factory returned.
        return DataSourceBuilder.buildDataSourceFactory(context);
    }

    /**
     * Returns a new HttpDataSource factory.
     *
     * @param useBandwidthMeter Ignored.
     * @return A new HttpDataSource factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return DataSourceBuilder.buildHttpDataSourceFactory();
    }

    private void updateButtonVisibilities() {
    }

    private void showControls() {
    }

    /**
     * Looks up the text by id through getString and sends it to the same error log as the string
     * overload.
     */
    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Writes the message to the error log through LogManager; nothing is shown on screen.
     */
    private void showToast(String message) {
        LogManager.error(TAG, message);
    }

    /**
     * Only source errors are checked; the whole cause chain is walked, so a
     * BehindLiveWindowException wrapped in other exceptions is still found.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * The extension decides the builder: an explicit or detected extension is turned into a dummy
     * file name, otherwise the URI itself is inspected. Example: "m3u8" becomes ".m3u8", which
     * infers TYPE_HLS.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension, Handler handler,
                                         MediaSourceEventListener listener) {
        String checkedExtension = checkMissingExtension(uri, overrideExtension);

        // The factory is normally created in onCreate; this rebuilds it if it is null.
        if (mediaDataSourceFactory == null) {
            mediaDataSourceFactory = buildDataSourceFactory(false);
        }
        int type = TextUtils.isEmpty(checkedExtension)
                ? Util.inferContentType(uri)
                : Util.inferContentType("." + checkedExtension);
        MediaSource mediaSource = buildMediaSource(type, uri, checkedExtension);
        addMediaSourceEventListener(mediaSource, handler, listener);
        return mediaSource;
    }

    private MediaSource buildMediaSource(int type, Uri uri, String overrideExtension) {
        // DASH and SmoothStreaming manifests pass through FilteringManifestParser with the offline
        // stream keys for the URI; with no provider the key list is null.
        switch (type) {
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mediaDataSourceFactory)
                        .setManifestParser(
                              new FilteringManifestParser<>(new SsManifestParser(), getOfflineStreamKeys(uri)))
                        .createMediaSource(uri);
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mediaDataSourceFactory)
                        .setManifestParser(
                                new FilteringManifestParser<>(new DashManifestParser(), getOfflineStreamKeys(uri)))
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return buildHLSMediaSource(uri);
            case C.TYPE_OTHER:
                return buildDefaultMediaSource(uri);
            // A content type with no builder yields null.
            default: {
                return null;
            }
        }
    }

    /**
     * The listener is attached only when both handler and listener exist;
     * adaptiveMediaSourceEventListener stays null until setVideoPlayerAsErrorListener is called.
     */
    private void addMediaSourceEventListener(MediaSource mediaSource, Handler mainHandler, MediaSourceEventListener mediaSourceEventListener) {
        if (mainHandler != null && mediaSourceEventListener != null) {
            mediaSource.addEventListener(mainHandler, mediaSourceEventListener);
        }
    }

    /**
     * Chunkless preparation follows the pre-settings, and the playlist parser factory is given the
     * offline stream keys for this URI.
     */
    private MediaSource buildHLSMediaSource(Uri uri) {
        return new HlsMediaSource.Factory(mediaDataSourceFactory)
                .setAllowChunklessPreparation(AMPPreSettings.getPreSettingsInstance().allowChunklessPreparation())
                .setPlaylistParserFactory(
                        new DefaultHlsPlaylistParserFactory(getOfflineStreamKeys(uri)))
                .createMediaSource(uri);
    }

    private OfflineStreamKeyProvider offlineStreamKeyProvider;

    public void setOfflineStreamKeyProvider(OfflineStreamKeyProvider offlineStreamKeyProvider){
        this.offlineStreamKeyProvider = offlineStreamKeyProvider;
    }

    /**
     * Returns null without a provider, so manifests and playlists are parsed with no stream keys.
     */
    private List<StreamKey> getOfflineStreamKeys(Uri uri) {
        if (offlineStreamKeyProvider == null){
            return null;
        }

        return offlineStreamKeyProvider.getOfflineStreamKeys(uri);
    }

    /**
     * Any URI not recognized as DASH, SmoothStreaming or HLS goes through ExtractorMediaSource;
     * the caller attaches its event listener like the others.
     */
    private MediaSource buildDefaultMediaSource(Uri uri) {
        return new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(uri);
    }

    /**
     * Mirrors the speed last set by adjustPlaybackRate; it starts at 1 and is not reset when a new
     * player is created.
     */
    private float playbackRate = 1;

    public float getPlaybackRate() {
        return playbackRate;
    }

    private long latency;
    /**
     * Updated only by adjustPlaybackRate, so it holds the buffer measured on its last run.
     */
    private long bufferAvailable;

    public long getBufferAvailable() {
        return bufferAvailable;
    }

    public long getLatency() {
        return latency;
    }

    /**
     * Each call compares the buffer ahead of the playhead with the low-latency settings and
     * changes speed only when the buffer crosses the threshold while running at the other speed.
     */
    public void adjustPlaybackRate() {
        if (player != null) {
            LowLatencySettings lowLatencySettings = AMPPreSettings.getPreSettingsInstance().getLowLatencySettings();
            if (lowLatencySettings.isLowLatencyTurnedOn()) {
                // The added 1000 ms raises the speed-up threshold above the target. Example:
                // target 2000 gives 3000; at 1x a 3500 buffer switches to 1.2x, which holds until
                // the buffer drops to 3000 or less.
                float targetLowLatencyBuffer = lowLatencySettings.getTargetLowLatencyBuffer() + 1000;
                float maxLowLatencyBuffer = lowLatencySettings.getMaxLowLatencyBuffer();
                bufferAvailable = getAvailableBuffer();
                // A buffer at or above the maximum seeks toward the live edge instead of changing
                // speed, but only when seek jumps are allowed; otherwise the speed rules still
                // apply.
                if (bufferAvailable >= maxLowLatencyBuffer && lowLatencySettings.allowSeekJumps()) {
                    seekToClosestPositionToEdge();
                } else {
                    PlaybackParameters playbackParameters = player.getPlaybackParameters();
                    // Each branch also checks the current speed, so repeated calls do not resend
                    // parameters already in place; a speed below 1 matches neither branch and is
                    // left alone.
                    if (bufferAvailable <= targetLowLatencyBuffer && playbackParameters.speed > 1) {
                        playbackRate = 1;
                        Log.d(TAG, "buffer Available: " + bufferAvailable + ", playback speed 1X");
                        player.setPlaybackParameters(new PlaybackParameters(1, 1));
                    } else if ((bufferAvailable > targetLowLatencyBuffer) && playbackParameters.speed == 1) {
                        playbackRate = 1.2F;
                        Log.d(TAG, "buffer Available: " + bufferAvailable + ", playback speed 1.2X");
                        player.setPlaybackParameters(new PlaybackParameters(1.2F, 1));
                    }
                }
            }
        }
    }

    /**
     * Seeks to the duration minus the target low latency buffer, bringing playback
     * back close to the live edge.
     */
    public void seekToClosestPositionToEdge() {
        if (player == null)
            return;

        // The target is cast to int and taken off the duration. Example: duration 60000 ms and
        // target 2000 give a seek to 58000.
        float targetLowLatencyBuffer = AMPPreSettings.getPreSettingsInstance().getLowLatencySettings().getTargetLowLatencyBuffer();
        long newPosition = player.getDuration() - (int) (targetLowLatencyBuffer);
        Log.d(TAG, "current position too far from the live edge, scrubbing to position " + newPosition);
        player.seekTo(newPosition);
    }

    /**
     * Get the current buffer availability
     */
    private long getAvailableBuffer() {
        // Milliseconds buffered beyond the playhead, or 0 without a player.
        if (player != null) {
            return player.getBufferedPosition() - player.getCurrentPosition();
        }
        return 0;
    }

    private SurfaceHolder surfaceHolder;

    /**
     * The holder is kept so onPlayerCreated can attach it to a later player; the current player,
     * if any, gets it at once.
     */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        if (player != null) {
            player.setVideoSurfaceHolder(surfaceHolder);
        }
    }

    public SurfaceHolder getSurfaceHolder() {
        return this.surfaceHolder;
    }

    private Surface surface;

    /**
     * Same pattern as the holder: stored for later players and applied now when a player exists.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    public GLSurfaceView.Renderer getRenderer() {
        return null;
    }

    /**
     * Kept like setSurfaceHolder, so a later player also gets it.
     */
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        if (player != null) {
            player.setVideoSurfaceHolder(surfaceHolder);
        }
    }

    /**
     * Aspect ratio includes the pixel ratio: 1920x1080 with ratio 1.0 gives about 1.78, and a zero
     * height gives 1 instead of dividing by zero. The ratio is only logged; videoSizeEvents,
     * called without a null check, gets width and height.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        float aspectRatio;
        if (height == 0) {
            aspectRatio = 1F;
        } else {
            aspectRatio = (width * pixelWidthHeightRatio) / height;
        }

        videoSizeEvents.videoSizeChanged(width, height);

        LogManager.log(TAG, "onVideoSizeChanged() " + width + "x" + height + " / Aspect ratio: " + aspectRatio);
    }

    @Override
    public void onRenderedFirstFrame() {
        LogManager.log(TAG, "onRenderedFirstFrame()");
    }

    private VideoPlayerContainer videoPlayerContainer;

    public void setVideoPlayerContainer(VideoPlayerContainer videoPlayerContainer) {
        this.videoPlayerContainer = videoPlayerContainer;
    }

    /**
     * Receives each size change from onVideoSizeChanged.
     */
    private VideoPlayerViewExo.VideoStatsEvents videoSizeEvents;

    public void setVideoSizeEvents(VideoPlayerViewExo.VideoStatsEvents videoStatsEvents) {
        this.videoSizeEvents = videoStatsEvents;
    }

    /**
     * Prefers the bitrate declared by the current video format; when it is Format.NO_VALUE the
     * track list is searched instead. Returns 0 without a player or video format.
     */
    public long getCurrentBitrate() {
        if (player == null) {
            return 0;
        }

        Format videoFormat = player.getVideoFormat();
        if (videoFormat == null) {
            return 0;
        }

        int bitrate = videoFormat.bitrate;
        if (bitrate == Format.NO_VALUE) {
            return getBitrateBySearching();
        }

        return bitrate;
    }

    /**
     * Matches by width only, within the first video group, so the first format of equal width
     * wins. Example: a current width of 1280 returns the bitrate of the first 1280-wide format; no
     * match returns 0.
     */
    private long getBitrateBySearching() {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return 0;
        }

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(VIDEO_TRACK_INDEX);

        int trackGroupIndex = 0;
        TrackGroup trackGroup = trackGroups.get(trackGroupIndex);
        for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
            Format format = trackGroup.getFormat(formatIndex);
            if (format.width == player.getVideoFormat().width) {
                return format.bitrate;
            }
        }
        return 0;
    }

    /**
     * Reads the frame rate of the current video format; an unknown rate comes back as
     * Format.NO_VALUE.
     */
    public float getFrameRate() {
        if (player == null || player.getVideoFormat() == null) {
            return 0;
        }

        return player.getVideoFormat().frameRate;
    }

    public long getCurrentPositionMillis() {
        if (player == null) {
            return 0;
        }
        return player.getCurrentPosition();
    }

    /**
     * Rounds to the nearest second through millisToSeconds.
     */
    public int getCurrentPositionSeconds() {
        if (player == null) {
            return 0;
        }

        return millisToSeconds(getCurrentPositionMillis());
    }

    /**
     * Unknown durations, such as before preparation, report 0 instead of C.TIME_UNSET.
     */
    public long getDurationMillis() {
        if (player == null) {
            return 0;
        }

        long duration = player.getDuration();
        if (duration == C.TIME_UNSET) {
            duration = 0;
        }

        return duration;
    }

    public int getDurationSeconds() {
        return millisToSeconds(getDurationMillis());
    }

    /**
     * Zero short-circuits; other values go through half-up rounding. Example: 1499 ms gives 1 and
     * 1500 ms gives 2.
     */
    private int millisToSeconds(long millis) {
        return ((millis == 0) ? 0 : roundToNearestSecond(millis));
    }

    /**
     * Half-up rounding by integer division: (500 + 2500) / 1000 = 3.
     */
    private int roundToNearestSecond(long positionInMilliSeconds) {
        return (int) ((500 + positionInMilliSeconds) / 1000);
    }

    /**
     * Without a player this reports STATE_ENDED, so callers see a finished state after stop or
     * before the first player.
     */
    public int getPlaybackState() {
        if (player == null) {
            return Player.STATE_ENDED;
        }

        return player.getPlaybackState();
    }

    /**
     * False without a player; the saved shouldAutoPlay is not consulted.
     */
    public boolean getPlayWhenReady() {
        return (player != null) ? player.getPlayWhenReady() : false;
    }

    /**
     * Depends on mediaSource, which survives releasePlayer, so this still answers after stop.
     */
    public boolean isLive() {
        if (mediaSource == null) {
            return false;
        }

        return mediaSource.isLive();
    }

    private TextOutput textRendererOutput;

    /**
     * Stored for onPlayerCreated and added to the current player at once when one exists.
     */
    public void setTextRendererOutput(TextOutput textRendererOutput) {
        this.textRendererOutput = textRendererOutput;
        if (player == null) {
            return;
        }
        player.addTextOutput(this.textRendererOutput);
    }

    /**
     * The stored output is cleared whatever is passed, but only the passed output is removed from
     * the player.
     */
    public void clearTextOutput(TextOutput textRendererOutput) {
        this.textRendererOutput = null;
        if (player == null) {
            return;
        }
        player.removeTextOutput(textRendererOutput);
    }

    private boolean closeCaptionsEnabled;

    /**
     * Only sets a flag; checkAddSubtitles applies it on prepare and on each ready state, and only
     * when no sideloaded captions exist.
     */
    public void enableCloseCaptions() {
        this.closeCaptionsEnabled = true;
    }

    /**
     * Overrides the data renderer with the stored trackIndex and formatIndex pair; indexes that
     * are invalid or not yet known make it return quietly.
     */
    private void doEnableCloseCaptions() {
        if (!validateIndexes()) {
            return;
        }

        TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(DATA_TRACK_INDEX);
        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(trackIndex, formatIndex);
        applySelection(DATA_TRACK_INDEX, trackGroups, selectionOverride);
        LogManager.log(TAG, "Enabled Close Captions, track " + trackIndex + ", format " + formatIndex);
    }

    /**
     * Enables the renderer before setting or clearing the override, so a renderer disabled earlier
     * produces output again; a null override clears all overrides for that renderer.
     */
    private void applySelection(int rendererIndex, TrackGroupArray trackGroups, SelectionOverride selectionOverride) {
        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
        parametersBuilder.setRendererDisabled(rendererIndex, false);
        if (selectionOverride != null) {
            parametersBuilder.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);
        } else {
            parametersBuilder.clearSelectionOverrides(rendererIndex);
        }

        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * Checks selector, mapped info, data groups, group bound and format bound in turn, so a change
     * made before tracks are known is rejected instead of throwing. Example: with two groups,
     * trackIndex 2 fails.
     */
    private boolean validateIndexes() {
        if (trackSelector == null) {
            return false;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return false;
        }

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(DATA_TRACK_INDEX);
        if (trackGroups == null) {
            return false;
        }

        if (trackIndex < 0 || trackIndex >= trackGroups.length) {
            return false;
        }

        TrackGroup trackGroup = trackGroups.get(trackIndex);
        if (trackGroup == null) {
            return false;
        }

        if (formatIndex < 0 || formatIndex >= trackGroup.length) {
            return false;
        }

        return true;
    }

    /**
     * Keys are (group, format) pairs that setTrackIndexes accepts; LinkedHashMap keeps
     * group-major, format-minor order. The map is empty when tracks are not known.
     */
    public Map<Pair<Integer, Integer>, String> getDataTracks() {
        Map<Pair<Integer, Integer>, String> dataFormats = new LinkedHashMap<>();
        if (trackSelector == null) {
            return dataFormats;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return dataFormats;
        }

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(DATA_TRACK_INDEX);
        if (trackGroups.length <= 0) {
            return dataFormats;
        }

        for (int trackIndex = 0; trackIndex < trackGroups.length; trackIndex++) {
            TrackGroup trackGroup = trackGroups.get(trackIndex);
            for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
                Format format = trackGroup.getFormat(formatIndex);
                String trackTitle = TrackNameBuilder.buildTrackName(format);
                Pair<Integer, Integer> key = new Pair<>(trackIndex, formatIndex);
                dataFormats.put(key, trackTitle);
            }
        }

        return dataFormats;
    }

    /**
     * Both default to 0, so the first format of the first data group is selected unless changed.
     */
    private int formatIndex;
    private int trackIndex;

    /**
     * Applies at once with the stored format index; setting track and format separately can fail
     * validation in between, which setTrackIndexes avoids by setting both before applying.
     */
    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
        doEnableCloseCaptions();
    }

    public void setFormatIndex(int formatIndex) {
        this.formatIndex = formatIndex;
        doEnableCloseCaptions();
    }

    public void setTrackIndexes(int trackIndex, int formatIndex) {
        this.trackIndex = trackIndex;
        this.formatIndex = formatIndex;

        doEnableCloseCaptions();
    }

    /**
     * Kept across players; while non-null it also stops checkAddSubtitles from applying embedded
     * captions.
     */
    private List<SideloadedCaptionsData> sideloadedCaptionsData;
    private Handler mainHandler;

    /**
     * The list is kept even without a media source, so checkAddSubtitles and onPlayerCreated can
     * apply it later. The merged source replaces mediaSource, but the player is not prepared again
     * here; a source that is already merged is kept as it is.
     */
    public void sideload(List<SideloadedCaptionsData> sideloadedCaptionsData) {
        this.sideloadedCaptionsData = sideloadedCaptionsData;

        if (mediaSource == null || mediaSource instanceof MergingMediaSource) {
            return;
        }

        // Add Captions Data sources
        this.mediaSource = mergeWithCaptions(mediaSource, sideloadedCaptionsData);
    }

    /**
     * The video source comes first, then one source per caption entry in list order; an empty list
     * merges the video source alone.
     */
    private MergingMediaSource mergeWithCaptions(MediaSource videoMediaSource, List<SideloadedCaptionsData> sideloadedCaptionsData) {
        List<MediaSource> mediaSources = new ArrayList<>();
        mediaSources.add(videoMediaSource);

        for (SideloadedCaptionsData captionsData : sideloadedCaptionsData) {
            MediaSource currentCaption = buildCaptionsMediaSource(captionsData);
            mediaSources.add(currentCaption);
        }

        MediaSource[] mediaSourceArray = mediaSources.toArray(new MediaSource[mediaSources.size()]);
        return new MergingMediaSource(mediaSourceArray);
    }

    /**
     * An M3U8 mime type means the captions are an HLS playlist; any other type is loaded as a
     * single text sample.
     */
    private MediaSource buildCaptionsMediaSource(SideloadedCaptionsData captionsData) {
        Uri subtitleUri = Uri.parse(captionsData.getSubtitleUriString());

        String mimeType = captionsData.getSubtitleMimeType();
        if (MimeTypes.APPLICATION_M3U8.equals(mimeType)) {
            return new HlsMediaSource.Factory(mediaDataSourceFactory)
                    .setPlaylistParserFactory(
                          new DefaultHlsPlaylistParserFactory(getOfflineStreamKeys(subtitleUri)))
                    .createMediaSource(subtitleUri);
        }

        // The format carries the caption id, mime type, the forced selection flag and the
        // language; the source is then created with an unset duration.
        Format textFormat =
                Format.createTextSampleFormat(
                        captionsData.getSubtitleIdentifier(),
                        mimeType,
                        C.SELECTION_FLAG_FORCED,
                        captionsData.getSubtitleLanguage());

        return new SingleSampleMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(subtitleUri, textFormat, C.TIME_UNSET);
    }

    /**
     * MuteHelper is given the player as it stands, which is null when no player exists.
     */
    @Override
    public void mute() {
        MuteHelper.mute(player);
    }

    @Override
    public void unmute() {
        MuteHelper.unmute(player);
    }

    @Override
    public void setVolume(float volume) {
        MuteHelper.trySetVolume(player, volume);
    }

    /**
     * Remembers the last requested audio group even when it cannot be applied yet.
     */
    private int currentAudioTrackIndex;

    /**
     * Forces the given audio group with its first format. Example: selectAudioTrack(2) selects
     * format 0 of the third audio group; nothing is applied before tracks are known.
     */
    public void selectAudioTrack(int index) {
        this.currentAudioTrackIndex = index;

        if (trackSelector == null) {
            return;
        }

        TrackGroupArray trackGroups = getAudioTrackArray();
        if (trackGroups == null || trackGroups.length <= 0) {
            return;
        }

        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setSelectionOverride(AUDIO_TRACK_INDEX, trackGroups, getOverride(index)));
    }

    /**
     * Null when there is no selector or the tracks are not mapped yet.
     */
    public TrackGroupArray getAudioTrackArray() {
        if (trackSelector == null) {
            return null;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            return mappedTrackInfo.getTrackGroups(AUDIO_TRACK_INDEX);
        }

        return null;
    }

    public TrackGroupArray getVideoTrackArray() {
        if (trackSelector == null) {
            return null;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return null;
        }

        return mappedTrackInfo.getTrackGroups(VIDEO_TRACK_INDEX);
    }

    /**
     * Only the first format of the group is forced, so there is no adaptation within an audio
     * group.
     */
    private SelectionOverride getOverride(int audioIndex) {
        return new SelectionOverride(audioIndex, 0);
    }

    public int getCurrentAudioTrackIndex() {
        return currentAudioTrackIndex;
    }

    /**
     * Counts the formats of the first video group only.
     */
    public int getBitratesCount() {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info != null) {
            TrackGroupArray array = info.getTrackGroups(VIDEO_TRACK_INDEX);
            return array.get(0).length;
        }
        return 0;
    }

    /**
     * The index refers to a format in the first video group.
     */
    public int getBitrateByIndex(int index) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info != null) {
            TrackGroupArray array = info.getTrackGroups(VIDEO_TRACK_INDEX);
            return array.get(0).getFormat(index).bitrate;
        }
        return 0;
    }

    /**
     * Forces a format index within the first video group and re-enables the video renderer.
     * Without a selector nothing is forced.
     */
    public void setBitrateIndexForPlay(int index) {
        if (trackSelector == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info != null) {
            TrackGroupArray array = info.getTrackGroups(VIDEO_TRACK_INDEX);
            // Indexes at or past the first group's size are ignored; a group of four formats
            // accepts up to 3.
            if (index >= array.get(0).length) {
                return;
            }
            DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
            builder.setRendererDisabled(VIDEO_TRACK_INDEX, false);
            SelectionOverride selectionOverride = new SelectionOverride(0, index);
            builder.setSelectionOverride(VIDEO_TRACK_INDEX, array, selectionOverride);
            trackSelector.setParameters(builder);
            LogManager.log(TAG, "setBitrateIndexForPlay " + index);
        }
    }

    /**
     * Reports the first forced format on the video renderer, or INDEX_UNSET when playback is
     * adaptive or tracks are not known.
     */
    public int getSelectionOverride() {
        if (trackSelector == null) {
            return C.INDEX_UNSET;
        }

        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info != null) {
            TrackGroupArray array = info.getTrackGroups(VIDEO_TRACK_INDEX);
            SelectionOverride selectionOverride = trackSelector.getParameters().getSelectionOverride(VIDEO_TRACK_INDEX, array);
            if (selectionOverride != null) {
                return selectionOverride.tracks[0];
            }
        }
        return C.INDEX_UNSET;
    }

    /**
     * A missing bitrate, or no known tracks, also returns 0, which cannot be told apart from a
     * match on the first format.
     */
    public int getIndexByBitRate(int bitrate) {
        TrackGroup trackGroup = getTrackGroup(VIDEO_TRACK_INDEX);
        if (trackGroup == null) {
            return 0;
        }
        for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
            Format format = trackGroup.getFormat(formatIndex);
            if (format.bitrate == bitrate) {
                return formatIndex;
            }
        }
        return 0;
    }

    /**
     * Maps each format index of the first video group to its bitrate; a format without one maps to
     * Format.NO_VALUE.
     */
    public HashMap<Integer, Integer> getAvalialeBitrtaes() {
        HashMap<Integer, Integer> bitrates = new HashMap<>();
        TrackGroup trackGroup = getTrackGroup(VIDEO_TRACK_INDEX);
        if (trackGroup == null) {
            return bitrates;
        }
        for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
            Format format = trackGroup.getFormat(formatIndex);
            bitrates.put(formatIndex, format.bitrate);
        }
        return bitrates;
    }

    /**
     * Returns only the first group of the given renderer; callers look at no other groups.
     */
    private TrackGroup getTrackGroup(int trackIndex) {
        if (trackSelector == null) {
            return null;
        }

        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null) {
            return null;
        }

        TrackGroupArray array = info.getTrackGroups(trackIndex);
        return array.get(0);
    }

    /**
     * List position equals format index, so an entry's position can be passed to setQualityLevel.
     */
    public List<QualityLevel> getQualityLevels() {
        List<QualityLevel> qualityLevels = new ArrayList<>();
        TrackGroup trackGroup = getTrackGroup(VIDEO_TRACK_INDEX);
        if (trackGroup == null) {
            return qualityLevels;
        }

        for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
            Format exoFormat = trackGroup.getFormat(formatIndex);
            QualityLevel qualityLevel = new QualityLevel(exoFormat.bitrate, exoFormat.width, exoFormat.height);
            qualityLevels.add(qualityLevel);
        }
        return qualityLevels;
    }

    /**
     * Renderer positions used with MappedTrackInfo and with the selector's per-renderer overrides.
     */
    private static final int AUDIO_TRACK_INDEX = 1;
    private static final int VIDEO_TRACK_INDEX = 0;
    private static final int DATA_TRACK_INDEX = 2;
    private MediaSourceEventListener adaptiveMediaSourceEventListener;
    /**
     * -1 means adaptive; any other value is a format index in the first video group, reapplied by
     * onStateReady after a resume.
     */
    int selectedQualityLevel = -1;

    /**
     * Example: 3 forces format 3; -1 clears the video overrides so adaptive selection takes over
     * again.
     */
    public void setQualityLevel(int qualityLevel) {
        selectedQualityLevel = qualityLevel;
        if (qualityLevel != -1) {
            setBitrateIndexForPlay(selectedQualityLevel);
        } else {
            clearBitrateSelection();
        }
    }

    /**
     * Only video overrides are removed; max bitrate and other parameters stay in place.
     */
    private void clearBitrateSelection() {
        if (trackSelector == null) {
            return;
        }
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
        builder.clearSelectionOverrides(VIDEO_TRACK_INDEX);
        trackSelector.setParameters(builder);
    }

    private Player.EventListener exoPlayerEventListener;

    /**
     * One view serves as the player event listener, both media source listeners and the DRM
     * listener; the references are read when the next player and media sources are built, not
     * pushed to existing ones.
     */
    public void setVideoPlayerAsErrorListener(VideoPlayerViewExo videoPlayerViewExo) {
        exoPlayerEventListener = videoPlayerViewExo;
        adaptiveMediaSourceEventListener = videoPlayerViewExo;
        extractorMediaSourceEventListener = videoPlayerViewExo;
        defaultDrmSessionManagerEventListener = videoPlayerViewExo;
    }

    /**
     * Clears all four references; a player or source built earlier keeps what was added to it.
     */
    public void nullifyErrorEventListeners() {
        setVideoPlayerAsErrorListener(null);
    }

    private MetadataOutput metadataRenderer;
    /**
     * Registered on each player in initializePlayer and forwards to metadataRenderer when one is
     * set, so setMetadataListener can change the target without touching the player.
     */
    private MetadataOutput defaultMetaDataOutput = new MetadataOutput() {
        @Override
        public void onMetadata(Metadata metadata) {
           if (metadataRenderer != null){
                metadataRenderer.onMetadata(metadata);
           }
        }
    };

    public void setMetadataListener(MetadataOutput metadataOutput){
        this.metadataRenderer = metadataOutput;
    }

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Starts at position 0.
     */
    public void play(MediaResource mediaResource) {
        play(mediaResource, -1);
    }

    /**
     * Plays a media represented by a mediaResource object, starting at a specific position given in seconds.
     *
     * @param mediaResource             The MediaResource object.
     * @param playbackPositionSeconds   The playback position in seconds; negative values start at 0.
     */
    public void play(MediaResource mediaResource, int playbackPositionSeconds) {
        if (playbackPositionSeconds < 0) {
            playbackPositionSeconds = 0;
        }

        setMediaResource(mediaResource);
        resumeWindow = 0;
        // Seconds become milliseconds, e.g. 90 becomes 90000, and initializePlayer seeks window 0
        // there before preparing.
        resumePosition = playbackPositionSeconds * 1000;

        initializePlayer();
        // initializePlayer already ran checkAddSubtitles; this second call finds a merged source
        // and leaves it, or reapplies the caption override.
        checkAddSubtitles();

        LogManager.log(TAG, "Using MODE_EXO2 v2.9.6 to play " + mediaResource.getMimeType());
    }

    private MediaResource mediaResource;

    public void setMediaResource(MediaResource mediaResource) {
        this.mediaResource = mediaResource;
    }

    public void seekToSeconds(int positionSeconds) {
        // Example: 12 becomes 12000 ms; ignored without a player.
        long positionMillis = positionSeconds * 1000;
        seekToMillis(positionMillis);
    }

    public void seekToMillis(long positionMillis) {
        if (player != null) {
            player.seekTo(positionMillis);
        }
    }

    public void seekToDefaultPosition() {
        if (player != null) {
            player.seekToDefaultPosition();
        }
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void resume() {
        setPlayWhenReady(true);
    }

    /**
     * Without a player the value is saved and applied when initializePlayer builds the next one.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        } else {
            shouldAutoPlay = playWhenReady;
        }
    }

    /**
     * Releasing saves the position and play-when-ready, so a later initializePlayer resumes there.
     */
    public void stop() {
        releasePlayer();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    /**
     * Same as stop; a later initializePlayer can still build a new player.
     */
    public void onDestroy() {
        releasePlayer();
    }

    /**
     * Builds a player only when none exists; an existing player is not re-prepared.
     */
    public void checkInitializePlayer() {
        if (player == null) {
            initializePlayer();
        }
    }

    /**
     * The action is always ACTION_VIEW; URL, DRM and extension extras are added only when a media
     * resource is set.
     */
    private Intent getIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_VIEW);
        if (mediaResource != null) {
            String url = mediaResource.getUrl();
            Uri uri = Uri.parse(url);
            intent.setData(uri);

            addDrmToIntent(intent);
            addExtensionToIntent(intent);
        }
        return intent;
    }

    private void addExtensionToIntent(Intent intent) {
        // The extension may be null or empty, which leaves type detection to
        // checkMissingExtension.
        String extension = mediaResource.getExtension();
        intent.putExtra(EXTENSION_EXTRA, extension);
    }

    private void addDrmToIntent(Intent intent) {
        DrmScheme drmScheme = mediaResource.getSelectedScheme();
        if (drmScheme == null) {
            return;
        }

        // The ROOT locale keeps lowercasing independent of the device language, so a scheme name
        // gives the same string on every device.
        String lowercaseScheme = drmScheme.toString().toLowerCase(Locale.ROOT);
        intent.putExtra(DRM_SCHEME_EXTRA, lowercaseScheme);

        DRMKey drmKey = mediaResource.getDRMKey(drmScheme);
        // Without a key for the scheme only the scheme is sent, and the license URL extra is
        // absent.
        if (drmKey == null) {
            return;
        }
        String licenseUrl = drmKey.getLicenseURL();
        intent.putExtra(DRM_LICENSE_URL_EXTRA, licenseUrl);

        // Headers from pre-settings are sent with license requests as flattened name/value pairs.
        String[] drmKeyHeaders = createHttpHeaders();
        if (drmKeyHeaders != null) {
            intent.putExtra(DRM_KEY_REQUEST_PROPERTIES_EXTRA, drmKeyHeaders);
        }
    }

    /**
     * Flattens the header map into alternating names and values. Example: {A=1, B=2} gives
     * {"A","1","B","2"} in the map's iteration order; an empty map gives an empty array, which is
     * still put into the intent.
     */
    private String[] createHttpHeaders() {
        HashMap<String, String> httpHeaders = AMPPreSettings.getPreSettingsInstance().getHttpHeaders();
        if (httpHeaders == null) {
            return null;
        }

        String[] drmKeyHeaders = new String[httpHeaders.size() * 2];
        Set<Map.Entry<String, String>> entrySet = httpHeaders.entrySet();
        int index = 0;
        for (Map.Entry<String, String> entry : entrySet) {
            drmKeyHeaders[index] = entry.getKey();
            drmKeyHeaders[index + 1] = entry.getValue();
            index = index + 2;
        }
        return drmKeyHeaders;
    }

    /**
     * Fills in an extension only when none was given: a URL ending with MPD_ISM_EXTENSION becomes
     * "mpd", any URL containing "m3u8" becomes "m3u8", and otherwise the given value, possibly
     * empty, is returned.
     */
    private String checkMissingExtension(Uri uri, String overrideExtension) {
        if (TextUtils.isEmpty(overrideExtension) && uri != null) {
            String url = uri.toString();
            boolean isMPDFormat = url.endsWith(MPD_ISM_EXTENSION);
            if (isMPDFormat) {
                return "mpd";
            } else if (url.contains("m3u8")) {
                return "m3u8";
            }
        }
        return overrideExtension;
    }

    /**
     * Each lookup builds a new R and its message map.
     */
    private String getString(int resId) {
        return new R().getResource(resId);
    }

    private String getString(int resId, String param) {
        return "";
    }

    /**
     * Sideloaded captions take priority; captions from enableCloseCaptions are applied only when
     * none were sideloaded.
     */
    private void checkAddSubtitles() {

        if (this.sideloadedCaptionsData != null) {
            sideload(this.sideloadedCaptionsData);
        } else if (closeCaptionsEnabled) {
            doEnableCloseCaptions();
        }
    }

    private static final String TAG = ExoWrapper.class.getSimpleName();

    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";

    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;

    private TrackGroupArray lastSeenTrackGroupArray;

    private boolean inErrorState;
    private int resumeWindow;
    private long resumePosition;
    private boolean shouldAutoPlay;

    public static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";
    public static final String SPHERICAL_STEREO_MODE_MONO = "mono";
    public static final String SPHERICAL_STEREO_MODE_TOP_BOTTOM = "top_bottom";
    public static final String SPHERICAL_STEREO_MODE_LEFT_RIGHT = "left_right";

    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    public static final String EXTENSION_EXTRA = "extension";

    public static final String ACTION_VIEW_LIST = "com.google.android.exoplayer.demo.action.VIEW_LIST";
    public static final String URI_LIST_EXTRA = "uri_list";
    public static final String EXTENSION_LIST_EXTRA = "extension_list";

    public static final String DRM_SCHEME_EXTRA = "drm_scheme";
    private static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String DRM_LICENSE_URL_EXTRA = "drm_license_url";
    public static final String DRM_LICENSE_URL = "drm_license_url";
    public static final String DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties";
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";
    public static final String DRM_MULTI_SESSION_EXTRA = "drm_multi_session";
    public static final String DRM_MULTI_SESSION = "drm_multi_session";
    public static final String PREFER_EXTENSION_DECODERS_EXTRA = "prefer_extension_decoders";
    public static final String PREFER_EXTENSION_DECODERS = "prefer_extension_decoders";

    public static final String AD_TAG_URI_EXTRA = "ad_tag_uri";

    /**
     * Static, so bandwidth estimates are shared by all wrappers and survive player release.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private EventLogger eventLogger;

    public static final String ABR_ALGORITHM_EXTRA = "abr_algorithm";
    /**
     * Matched against the end of the URL in checkMissingExtension.
     */
    private static final String MPD_ISM_EXTENSION = ".ism/manifest(format=mpd-time-csf)";
    public static final String ABR_ALGORITHM_DEFAULT = "default";
    public static final String ABR_ALGORITHM_RANDOM = "random";

    /**
     * Set by setIsOnResume and cleared by onStateReady only when it reapplies a quality level.
     */
    public boolean isOnResume = false;
    public void setIsOnResume() {
        isOnResume = true;
    }

    private MediaSource mediaSource;

    /**
     * Internal listener added to each player built here, before onPlayerCreated adds the external
     * ones.
     */
    private class PlayerEventListener implements Player.EventListener {

        /**
         * Reaching STATE_READY reapplies quality and caption state through onStateReady.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                showControls();
            } else if (playbackState == Player.STATE_READY) {
                onStateReady();
            }

            updateButtonVisibilities();
        }

        @Override
        public void onPositionDiscontinuity(int periodIndex) {
            if (inErrorState) {
                // Keep the resume position current while in the error state.
                updateResumePosition();
            }
        }

        /**
         * Only renderer decoder-initialization failures produce a message; every error sets
         * inErrorState, so later discontinuities keep the resume position current.
         */
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            String errorString = null;
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null decoder name means no decoder could be used: the query failed, a
                    // secure decoder was missing, or none exists for the mime type; otherwise a
                    // named decoder failed to start.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.decoderName);
                    }
                }
            }
            if (errorString != null) {
                showToast(errorString);
            }
            inErrorState = true;
            // Falling behind a live window is handled by dropping the saved position and
            // re-preparing; the existing player is reused and, with no resume position, starts
            // from the default position.
            if (isBehindLiveWindow(e)) {
                clearResumePosition();
                initializePlayer();
            } else {
                // For other errors the position is saved so the next prepare resumes there.
                updateResumePosition();
                updateButtonVisibilities();
                showControls();
            }
        }

        /**
         * Reference comparison runs the check once per new TrackGroupArray instance, so repeated
         * callbacks for the same tracks do not log again.
         */
        @Override
        @SuppressWarnings("ReferenceEquality")
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            updateButtonVisibilities();
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    // Reports only when renderers exist for the type but none of its tracks are
                    // supported.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.error_unsupported_video);
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.error_unsupported_audio);
                    }
                }
                lastSeenTrackGroupArray = trackGroups;
            }
        }

    }

    /**
     * Integer.MAX_VALUE means no cap on video bitrate.
     */
    private int maxBitrate = Integer.MAX_VALUE;

    /**
     * Example: after setMaxBitrate(2000000), the next player's selector prefers video formats at
     * or below 2,000,000 bps.
     */
    private void setDefaultMaxBitrate() {
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.getParameters().buildUpon();
        builder.setMaxVideoBitrate(maxBitrate);
        trackSelector.setParameters(builder.build());
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }



    /**
     * Reads videoPlayerContainer directly, so it has to be set before a player is created; returns
     * null when no view is available or the view is not a VideoPlayerViewExo.
     */
    private VideoPlayerViewExo getVideoPlayerViewExo() {
        if (!videoPlayerContainer.isVideoPlayerViewAvailable()) {
            return null;
        }

        VideoPlayerView videoPlayerView = videoPlayerContainer.getVideoPlayer();
        if ( !(videoPlayerView instanceof VideoPlayerViewExo) ) {
            return null;
        }

        return (VideoPlayerViewExo) videoPlayerView;
    }

    /**
     * Reapplies what was stored while no player existed; runs once per new player at the end of
     * the build step in initializePlayer. The surface holder is set even when null.
     */
    private void onPlayerCreated() {

        if ( eventLogger == null ) {
            eventLogger = new EventLogger(trackSelector);
        }

        if ( LogManager.isLogEnabled() ) {
            // With logging enabled, the analytics logger is attached.
            player.addAnalyticsListener(eventLogger);
        }

        // Add the external player event listener
        player.addListener(exoPlayerEventListener);

        // Listen for video events (size changes, first frame)
        player.addVideoListener(this);

        // Attach the surface holder, if one has been set
        player.setVideoSurfaceHolder(surfaceHolder);

        // Attach the surface, if one has been set
        if (surface != null) {
            player.setVideoSurface(surface);
        }

        // Set text output if user has set it
        if (textRendererOutput != null)
            player.addTextOutput(textRendererOutput);

        // Sideload
        if (sideloadedCaptionsData != null)
            sideload(sideloadedCaptionsData);

        VideoPlayerViewExo videoPlayerViewExo = getVideoPlayerViewExo();
        if ( videoPlayerViewExo != null ) {
            player.addListener(videoPlayerViewExo);
        }
    }

    /**
     * Runs on every transition to ready, including after seeks and rebuffering; the quality level
     * is reapplied only once per resume.
     */
    private void onStateReady() {
        if ( isOnResume ) {
            // Restore the selected quality level after resuming
            if ( selectedQualityLevel != -1 ) {
                isOnResume = false;
                setQualityLevel(selectedQualityLevel);
            }
        }
        checkAddSubtitles();
    }

    /**
     * Determines whether or not the current position is at the live point in the buffer.
     * @param position current position to check
     * @return true if the current position is at the live edge in the buffer.
     */
    public boolean isAtLivePoint(long position) {
        // Compares a position in seconds with the window's default position in whole seconds,
        // truncated. Example: a default position of 30500 ms gives 30, so positions of 30 and
        // above count as live.
        if (player == null) {
            return false;
        }

        Timeline.Window window = new Timeline.Window();
        player.getCurrentTimeline().getWindow(player.getCurrentWindowIndex(), window);
        long duration = window.getDefaultPositionMs() / 1000;
        return position >= duration;
    }

    /**
     * A live event window may be days or hours.
     * @return seconds from January 1, 1970 00:00:00 UTC, representing the beginning of the available buffer window,
     * or {@link C#TIME_UNSET} if there is no window for this current live event.
     */
    public long getWindowStartTime() {
        // Reads window 0 of the timeline, not the current window. Example: a start of
        // 1,000,000,400 ms rounds to 1,000,000 seconds; a window without a wall-clock start
        // returns C.TIME_UNSET.
        if (player == null) {
            return C.TIME_UNSET;
        }

        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline.isEmpty()) {
            return C.TIME_UNSET;
        }

        Timeline.Window window = new Timeline.Window();
        currentTimeline.getWindow(0, window);
        long windowStartTimeMs = window.windowStartTimeMs;
        if (windowStartTimeMs != C.TIME_UNSET) {
            //Return seconds since 1970
            return millisToSeconds(windowStartTimeMs);
        }

        return C.TIME_UNSET;
    }

    /**
     * The playback position relative to the current window.
     * @return Current position within the timeline's window in seconds, or {@link C#TIME_UNSET} without a player.
     */
    public long getCurrentPositionPeriod() {
        // Example: a position of 65000 ms in a period placed 60000 ms into the window gives 5000
        // ms, reported as 5; with an empty timeline the position is only rounded.
        if (player == null) {
            return C.TIME_UNSET;
        }

        long currentPosition = getCurrentPositionMillis();

        //Get current timeline
        Timeline currentTimeline = player.getCurrentTimeline();

        if (!currentTimeline.isEmpty()) {
            int currentPeriodIndex = player.getCurrentPeriodIndex();

            Timeline.Period period = new Timeline.Period();

            currentTimeline.getPeriod(currentPeriodIndex, period);

            //Subtract the period's position in the window from the current position
            long positionInWindow = period.getPositionInWindowMs();
            currentPosition -= positionInWindow;
        }

        return millisToSeconds(currentPosition);
    }
}
