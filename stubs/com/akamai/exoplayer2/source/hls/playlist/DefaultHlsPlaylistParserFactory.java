// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source.hls.playlist;

import com.akamai.exoplayer2.offline.StreamKey;

import java.util.List;

/** Makes playlist parsers that keep only the streams named by the keys. */
public final class DefaultHlsPlaylistParserFactory implements HlsPlaylistParserFactory {
    public DefaultHlsPlaylistParserFactory(List<StreamKey> streamKeys) {
    }
}
