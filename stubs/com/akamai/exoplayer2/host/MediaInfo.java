// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not part of the engine's API.
// The host's side (a test, a demo) registers here what the media behind a URI holds, because the
// stand-in decodes nothing (as Robolectric's ShadowMediaPlayer.addMediaInfo does for MediaPlayer).
package com.akamai.exoplayer2.host;

import com.akamai.exoplayer2.C;
import com.akamai.exoplayer2.Format;
import com.akamai.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the engine would learn from decoding a media: duration or live window, video variants
 * (bitrate and size), audio renditions, text tracks, and DRM init data when it is protected.
 */
public final class MediaInfo {
    private static final Map<String, MediaInfo> REGISTRY = new HashMap<>();

    public static synchronized void addMediaInfo(String uri, MediaInfo info) {
        REGISTRY.put(uri, info);
    }

    public static synchronized void resetMediaInfo() {
        REGISTRY.clear();
    }

    public static synchronized MediaInfo getMediaInfo(String uri) {
        return REGISTRY.get(uri);
    }

    private final boolean live;
    private final long durationMs;
    private final long windowStartTimeMs;
    private final long liveOffsetMs;
    private final List<Format> videoFormats = new ArrayList<>();
    private final List<Format> audioFormats = new ArrayList<>();
    private final List<Format> textFormats = new ArrayList<>();
    private byte[] drmInitData;

    private MediaInfo(boolean live, long durationMs, long windowStartTimeMs, long liveOffsetMs) {
        this.live = live;
        this.durationMs = durationMs;
        this.windowStartTimeMs = windowStartTimeMs;
        this.liveOffsetMs = liveOffsetMs;
    }

    /** On demand media of this duration (ms; {@link C#TIME_UNSET} when unknown). */
    public static MediaInfo vod(long durationMs) {
        return new MediaInfo(false, durationMs, C.TIME_UNSET, 0);
    }

    /**
     * A live stream whose window of windowLengthMs started at windowStartTimeMs (epoch ms) when
     * the stream is prepared, and slides on in real time; playback starts liveOffsetMs behind its edge.
     */
    public static MediaInfo live(long windowStartTimeMs, long windowLengthMs, long liveOffsetMs) {
        return new MediaInfo(true, windowLengthMs, windowStartTimeMs, liveOffsetMs);
    }

    public MediaInfo video(int bitrate, int width, int height) {
        videoFormats.add(Format.createVideoSampleFormat(String.valueOf(videoFormats.size()), MimeTypes.VIDEO_H264,
                bitrate, width, height, 30f));
        return this;
    }

    public MediaInfo audio(String id, String language) {
        audioFormats.add(Format.createAudioSampleFormat(id, MimeTypes.AUDIO_AAC, 128000, 2, 48000, 0, language));
        return this;
    }

    public MediaInfo text(String id, String mimeType, String language) {
        return text(Format.createTextSampleFormat(id, mimeType, 0, language));
    }

    public MediaInfo text(Format format) {
        textFormats.add(format);
        return this;
    }

    /** Marks the media protected, with this DRM init data. */
    public MediaInfo drm(byte[] initData) {
        this.drmInitData = initData;
        return this;
    }

    public boolean isLive() {
        return live;
    }

    /** Duration (on demand) or window length (live), in ms. */
    public long getDurationMs() {
        return durationMs;
    }

    public long getWindowStartTimeMs() {
        return windowStartTimeMs;
    }

    public long getLiveOffsetMs() {
        return liveOffsetMs;
    }

    public List<Format> getVideoFormats() {
        return videoFormats;
    }

    public List<Format> getAudioFormats() {
        return audioFormats;
    }

    public List<Format> getTextFormats() {
        return textFormats;
    }

    public byte[] getDrmInitData() {
        return drmInitData;
    }
}
