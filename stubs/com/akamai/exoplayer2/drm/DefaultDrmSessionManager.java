// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Gets keys through the media DRM and the callback, and tells its listeners how it went. */
public class DefaultDrmSessionManager<T extends ExoMediaCrypto> implements DrmSessionManager<T> {
    private final UUID uuid;
    private final ExoMediaDrm<T> mediaDrm;
    private final MediaDrmCallback callback;
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

    /**
     * The optional key request parameters and the multiSession flag are ignored in this stub,
     * unlike ExoPlayer, which passes those parameters into each key request.
     */
    public DefaultDrmSessionManager(UUID uuid, ExoMediaDrm<T> mediaDrm, MediaDrmCallback callback,
                                    HashMap<String, String> optionalKeyRequestParameters, boolean multiSession) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
    }

    public final void addListener(Handler handler, DefaultDrmSessionEventListener eventListener) {
        listeners.add(new Object[]{handler, eventListener});
    }

    @Override
    public void acquireKeys(byte[] initData) throws DrmSessionException {
        try {
            byte[] response = callback.executeKeyRequest(uuid, mediaDrm.getKeyRequest(initData));
            mediaDrm.provideKeyResponse(response);
        } catch (final Exception e) {
            for (Object[] entry : listeners) {
                final DefaultDrmSessionEventListener listener = (DefaultDrmSessionEventListener) entry[1];
                ((Handler) entry[0]).post(() -> listener.onDrmSessionManagerError(e));
            }
            throw new DrmSessionException(e);
        }
        for (Object[] entry : listeners) {
            final DefaultDrmSessionEventListener listener = (DefaultDrmSessionEventListener) entry[1];
            ((Handler) entry[0]).post(listener::onDrmKeysLoaded);
        }
    }
}
