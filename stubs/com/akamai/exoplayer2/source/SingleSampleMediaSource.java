// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source;

import android.net.Uri;

import com.akamai.exoplayer2.host.MediaInfo;
import com.akamai.exoplayer2.upstream.DataSource;
import com.akamai.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** One sample of a known format, such as a subtitle file: it adds one text track. */
public final class SingleSampleMediaSource extends BaseMediaSource {
    private final com.akamai.exoplayer2.Format format;
    private final long durationUs;

    private SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                    com.akamai.exoplayer2.Format format, long durationUs) {
        super(uri, dataSourceFactory);
        this.format = format;
        this.durationUs = durationUs;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public MediaInfo load() throws IOException {
        DataSource.readAll(dataSourceFactory.createDataSource(), new DataSpec(uri));
        return MediaInfo.vod(durationUs / 1000).text(format);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public SingleSampleMediaSource createMediaSource(Uri uri, com.akamai.exoplayer2.Format format,
                                                         long durationUs) {
            return new SingleSampleMediaSource(uri, dataSourceFactory, format, durationUs);
        }
    }
}
