// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source;

import android.os.Handler;

/** Media to play: it loads the media and tells its listeners about the loads. */
public interface MediaSource {
    /** Names a period of the source. */
    final class MediaPeriodId {
    }

    /** Listener calls are posted on the handler. */
    void addEventListener(Handler handler, MediaSourceEventListener eventListener);

    /** Whether the media is a live stream. */
    boolean isLive();
}
