// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source.smoothstreaming.manifest;

import com.akamai.exoplayer2.upstream.ParsingLoadable;

/** Parses SmoothStreaming manifests. */
public class SsManifestParser implements ParsingLoadable.Parser<SsManifest> {
}
