// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

import java.io.IOException;

/** The media could not be read: what the engine reports for media it cannot load. */
public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
