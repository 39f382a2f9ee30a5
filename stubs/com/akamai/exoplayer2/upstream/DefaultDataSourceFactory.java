// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.upstream;

import android.content.Context;

import java.io.IOException;

/** Reads http(s) URIs through the base factory and anything else as a local file. */
public class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private DataSource dataSource;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                String scheme = dataSpec.uri.getScheme();
                dataSource = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                        ? baseDataSourceFactory.createDataSource() : new FileDataSource();
                return dataSource.open(dataSpec);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return dataSource.read(buffer, offset, length);
            }

            @Override
            public void close() throws IOException {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        };
    }
}
