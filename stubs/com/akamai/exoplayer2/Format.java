// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

/** A media format: what a track holds. Unknown values are {@link #NO_VALUE} or null. */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    private Format(String id, int bitrate, int width, int height, float frameRate, int channelCount,
                   int sampleRate, String language) {
        this.id = id;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }

    public static Format createVideoSampleFormat(String id, String sampleMimeType, int bitrate, int width,
                                                 int height, float frameRate) {
        // The sample MIME type is dropped here, unlike the library's Format, which keeps it in its
        // sampleMimeType field.
        return new Format(id, bitrate, width, height, frameRate, NO_VALUE, NO_VALUE, null);
    }

    public static Format createAudioSampleFormat(String id, String sampleMimeType, int bitrate, int channelCount,
                                                 int sampleRate, int selectionFlags, String language) {
        // The sample MIME type and selectionFlags are both dropped, while the library's Format
        // keeps them as fields.
        return new Format(id, bitrate, NO_VALUE, NO_VALUE, NO_VALUE, channelCount, sampleRate, language);
    }

    public static Format createTextSampleFormat(String id, String sampleMimeType, int selectionFlags,
                                                String language) {
        return new Format(id, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, language);
    }
}
