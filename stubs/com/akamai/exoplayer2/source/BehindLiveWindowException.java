// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source;

import java.io.IOException;

/** The position fell behind the start of the live window. */
public final class BehindLiveWindowException extends IOException {
    public BehindLiveWindowException() {
        super();
    }
}
