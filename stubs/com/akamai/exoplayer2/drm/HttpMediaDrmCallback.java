// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.drm;

import android.net.Uri;

import com.akamai.exoplayer2.upstream.DataSource;
import com.akamai.exoplayer2.upstream.DataSpec;
import com.akamai.exoplayer2.upstream.HttpDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** POSTs key requests to the licence URL with the key request properties as headers. */
public final class HttpMediaDrmCallback implements MediaDrmCallback {
    private final String defaultLicenseUrl;
    private final HttpDataSource.Factory dataSourceFactory;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    public void setKeyRequestProperty(String name, String value) {
        synchronized (keyRequestProperties) {
            keyRequestProperties.put(name, value);
        }
    }

    /**
     * The uuid is ignored in this stub, unlike ExoPlayer, which sets a content type by scheme and
     * adds a SOAPAction header for PlayReady before posting.
     */
    @Override
    public byte[] executeKeyRequest(UUID uuid, byte[] request) throws Exception {
        HttpDataSource dataSource = dataSourceFactory.createDataSource();
        synchronized (keyRequestProperties) {
            for (Map.Entry<String, String> property : keyRequestProperties.entrySet()) {
                dataSource.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        return DataSource.readAll(dataSource, new DataSpec(Uri.parse(defaultLicenseUrl), request));
    }
}
