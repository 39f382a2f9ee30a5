// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.offline;

import com.akamai.exoplayer2.upstream.ParsingLoadable;

import java.util.List;

/** A manifest parser that keeps only the streams named by the keys. */
public final class FilteringManifestParser<T> implements ParsingLoadable.Parser<T> {
    public FilteringManifestParser(ParsingLoadable.Parser<T> parser, List<StreamKey> streamKeys) {
    }
}
