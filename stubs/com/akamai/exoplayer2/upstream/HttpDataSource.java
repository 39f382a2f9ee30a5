// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.upstream;

import java.io.IOException;

/** Reads over HTTP. */
public interface HttpDataSource extends DataSource {
    /** Makes HTTP data sources. */
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }

    /** Sets a header on the requests this source makes. */
    void setRequestProperty(String name, String value);

    /** An HTTP request failed. */
    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message) {
            super(message);
        }

        public HttpDataSourceException(IOException cause) {
            super(cause);
        }
    }

    /** The server answered with a code outside 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
