// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source.dash;

import android.net.Uri;

import com.akamai.exoplayer2.source.BaseMediaSource;
import com.akamai.exoplayer2.source.dash.manifest.DashManifest;
import com.akamai.exoplayer2.upstream.DataSource;
import com.akamai.exoplayer2.upstream.ParsingLoadable;

/** DASH media. */
public final class DashMediaSource extends BaseMediaSource {
    private DashMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The parser is ignored in this stub, whereas ExoPlayer's factory uses it to parse the
         * loaded DASH manifest.
         */
        public Factory setManifestParser(ParsingLoadable.Parser<? extends DashManifest> manifestParser) {
            return this;
        }

        public DashMediaSource createMediaSource(Uri uri) {
            return new DashMediaSource(uri, dataSourceFactory);
        }
    }
}
