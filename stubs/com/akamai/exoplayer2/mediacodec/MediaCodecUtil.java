// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.mediacodec;

import android.media.MediaCodecList;

/** Queries the device's decoders. */
public final class MediaCodecUtil {
    /** The decoders could not be queried. */
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super(cause);
        }
    }

    private MediaCodecUtil() {
    }

    /**
     * The decoder the platform lists for the MIME type, or null when none is listed.
     */
    public static MediaCodecInfo getDecoderInfo(String mimeType, boolean secure) throws DecoderQueryException {
        try {
            for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        boolean adaptive = info.getCapabilitiesForType(type).isFeatureSupported(
                                android.media.MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
                        return new MediaCodecInfo(adaptive);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return null;
    }
}
