// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.akamai.exoplayer2.source.BaseMediaSource;
import com.akamai.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.akamai.exoplayer2.upstream.DataSource;
import com.akamai.exoplayer2.upstream.ParsingLoadable;

/** SmoothStreaming media. */
public final class SsMediaSource extends BaseMediaSource {
    private SsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The parser is ignored in this stub, whereas ExoPlayer's factory uses it to parse the
         * SmoothStreaming manifest.
         */
        public Factory setManifestParser(ParsingLoadable.Parser<? extends SsManifest> manifestParser) {
            return this;
        }

        public SsMediaSource createMediaSource(Uri uri) {
            return new SsMediaSource(uri, dataSourceFactory);
        }
    }
}
