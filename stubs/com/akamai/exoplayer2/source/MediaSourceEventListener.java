// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source;

import android.net.Uri;

import com.akamai.exoplayer2.Format;
import com.akamai.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** Load events of a media source. */
public interface MediaSourceEventListener {

    /** About a load. */
    final class LoadEventInfo {
        public final DataSpec dataSpec;
        public final Uri uri;
        public final long elapsedRealtimeMs;
        public final long loadDurationMs;
        public final long bytesLoaded;

        public LoadEventInfo(DataSpec dataSpec, Uri uri, long elapsedRealtimeMs, long loadDurationMs,
                             long bytesLoaded) {
            this.dataSpec = dataSpec;
            this.uri = uri;
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.loadDurationMs = loadDurationMs;
            this.bytesLoaded = bytesLoaded;
        }
    }

    /** About the media a load is for. */
    final class MediaLoadData {
        public final int dataType;
        public final int trackType;
        public final Format trackFormat;
        public final long mediaStartTimeMs;
        public final long mediaEndTimeMs;

        public MediaLoadData(int dataType, int trackType, Format trackFormat, long mediaStartTimeMs,
                             long mediaEndTimeMs) {
            this.dataType = dataType;
            this.trackType = trackType;
            this.trackFormat = trackFormat;
            this.mediaStartTimeMs = mediaStartTimeMs;
            this.mediaEndTimeMs = mediaEndTimeMs;
        }
    }

    default void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    default void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    default void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                               MediaLoadData mediaLoadData) {
    }

    default void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                 LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                             MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }

    default void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    default void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                     MediaLoadData mediaLoadData) {
    }

    default void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                           MediaLoadData mediaLoadData) {
    }
}
