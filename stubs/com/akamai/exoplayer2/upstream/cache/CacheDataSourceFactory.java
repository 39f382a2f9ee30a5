// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.upstream.cache;

import com.akamai.exoplayer2.upstream.DataSink;
import com.akamai.exoplayer2.upstream.DataSource;

/**
 * Reads from the cache where it holds the data and from upstream otherwise. The stand-in's
 * cache holds nothing, so reads go upstream.
 */
public final class CacheDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory upstreamFactory;

    public CacheDataSourceFactory(Cache cache, DataSource.Factory upstreamFactory,
                                  DataSource.Factory cacheReadDataSourceFactory, DataSink.Factory cacheWriteDataSinkFactory,
                                  int flags, CacheDataSource.EventListener eventListener) {
        this.upstreamFactory = upstreamFactory;
    }

    @Override
    public DataSource createDataSource() {
        return upstreamFactory.createDataSource();
    }
}
