// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source.smoothstreaming.manifest;

import android.net.Uri;

import com.akamai.exoplayer2.upstream.ParsingLoadable;

import java.io.InputStream;

/** Parses SmoothStreaming manifests. The stand-in reads none: what it describes comes from the media info. */
public class SsManifestParser implements ParsingLoadable.Parser<SsManifest> {
    @Override
    public SsManifest parse(Uri uri, InputStream inputStream) {
        return new SsManifest();
    }
}
