// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

import android.content.Context;

/** Renderers in this order: 0 video, 1 audio, 2 text, 3 metadata. */
public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    /** Whether extension renderers are used, and whether they are preferred. */
    public @interface ExtensionRendererMode {
    }

    public DefaultRenderersFactory(Context context, @ExtensionRendererMode int extensionRendererMode) {
    }

    @Override
    public int[] getRendererTrackTypes() {
        return new int[]{C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};
    }
}
