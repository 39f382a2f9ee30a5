// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source.hls;

import android.net.Uri;

import com.akamai.exoplayer2.source.BaseMediaSource;
import com.akamai.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.akamai.exoplayer2.upstream.DataSource;

/**
 * HLS media. Without chunkless preparation a media chunk is loaded to learn the formats before
 * the tracks are known; with it the tracks come from the master playlist alone.
 */
public final class HlsMediaSource extends BaseMediaSource {
    private final boolean allowChunklessPreparation;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, boolean allowChunklessPreparation) {
        super(uri, dataSourceFactory);
        this.allowChunklessPreparation = allowChunklessPreparation;
    }

    @Override
    public boolean loadsChunkToPrepare() {
        return !allowChunklessPreparation;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;
        private boolean allowChunklessPreparation;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setPlaylistParserFactory(HlsPlaylistParserFactory playlistParserFactory) {
            return this;
        }

        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            this.allowChunklessPreparation = allowChunklessPreparation;
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory, allowChunklessPreparation);
        }
    }
}
