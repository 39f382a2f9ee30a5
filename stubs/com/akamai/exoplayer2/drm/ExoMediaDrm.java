// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.drm;

/** A content decryption module. */
public interface ExoMediaDrm<T extends ExoMediaCrypto> {
    /** The key request to send to the licence server for the content's DRM init data. */
    byte[] getKeyRequest(byte[] initData);

    /** Takes the licence server's response. */
    void provideKeyResponse(byte[] response) throws Exception;
}
