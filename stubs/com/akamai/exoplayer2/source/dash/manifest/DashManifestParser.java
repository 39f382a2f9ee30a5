// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source.dash.manifest;

import com.akamai.exoplayer2.upstream.ParsingLoadable;

/** Parses DASH manifests. */
public class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {
}
