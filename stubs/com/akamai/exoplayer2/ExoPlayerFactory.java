// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

import android.content.Context;
import android.os.Looper;

import com.akamai.exoplayer2.drm.DrmSessionManager;
import com.akamai.exoplayer2.drm.FrameworkMediaCrypto;
import com.akamai.exoplayer2.trackselection.TrackSelector;
import com.akamai.exoplayer2.upstream.BandwidthMeter;

/** Makes players. */
public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /** The player calls its listeners on the calling thread's looper (the main looper when it has none). */
    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
                                                    TrackSelector trackSelector, LoadControl loadControl,
                                                    DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                                    BandwidthMeter bandwidthMeter) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        return new SimpleExoPlayer(renderersFactory, trackSelector, loadControl, drmSessionManager, looper);
    }
}
