// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.drm;

import com.akamai.exoplayer2.C;

import java.util.UUID;

/**
 * The platform's DRM for Widevine, PlayReady or ClearKey. The stand-in has no CDM: its key
 * request is the content's init data, and an empty key response fails.
 */
public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {
    private FrameworkMediaDrm() {
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (!C.WIDEVINE_UUID.equals(uuid) && !C.PLAYREADY_UUID.equals(uuid) && !C.CLEARKEY_UUID.equals(uuid)) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        return new FrameworkMediaDrm();
    }

    @Override
    public byte[] getKeyRequest(byte[] initData) {
        return initData;
    }

    @Override
    public void provideKeyResponse(byte[] response) throws Exception {
        if (response == null || response.length == 0) {
            throw new IllegalStateException("Empty licence response");
        }
    }
}
