// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source.dash.manifest;

import android.net.Uri;

import com.akamai.exoplayer2.upstream.ParsingLoadable;

import java.io.InputStream;

/** Parses DASH manifests. The stand-in reads no MPD: what it describes comes from the media info. */
public class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {
    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) {
        return new DashManifest();
    }
}
