// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.drm;

/** Opens DRM sessions for protected content. */
public interface DrmSessionManager<T extends ExoMediaCrypto> {
    /** Loading the keys failed. */
    final class DrmSessionException extends Exception {
        public DrmSessionException(Throwable cause) {
            super(cause);
        }
    }

    /** Gets the keys for content carrying this DRM init data. */
    void acquireKeys(byte[] initData) throws DrmSessionException;
}
