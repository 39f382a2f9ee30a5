/*
 * Builds a display name by joining up to five parts in a fixed order: resolution, audio
 * properties, bitrate, language and id. Any part that is empty is dropped along with its
 * separator, and "unknown" is returned when every part is empty.
 */
package com.akamai.amp.media.exowrapper2;

import android.text.TextUtils;

import com.akamai.exoplayer2.Format;

import java.util.Locale;

/**
 * Builds a readable name for a track from its format: size, channel count and bitrate when known,
 * then language and id. Example: a text track with language "es" and id "subs" gives "es, subs".
 */
public class TrackNameBuilder {

    private static final String UNKNOWN = "unknown";

    public static String buildTrackName(Format format) {
        String trackName = joinWithSeparator(buildResolutionString(format), buildAudioPropertyString(format));
        trackName = joinWithSeparator(trackName, buildBitrateString(format));
        trackName = joinWithSeparator(trackName, buildLanguageString(format));
        trackName = joinWithSeparator(trackName, buildTrackIdString(format));
        // All five parts empty, such as a format with no known values and a null id, gives
        // "unknown" rather than an empty name.
        return trackName.length() == 0 ? UNKNOWN : trackName;
    }

    private static String buildResolutionString(Format format) {
        return format.width == Format.NO_VALUE || format.height == Format.NO_VALUE
                ? "" : format.width + "x" + format.height;
    }

    private static String buildAudioPropertyString(Format format) {
        // Both values must be known; 2 channels at 48000 give "2ch, 48000Hz".
        return format.channelCount == Format.NO_VALUE || format.sampleRate == Format.NO_VALUE
                ? "" : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }

    private static String buildBitrateString(Format format) {
        return format.bitrate == Format.NO_VALUE
                ? "" : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    private static String buildLanguageString(Format format) {
        // The undetermined code "und" is treated like a missing language.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? "" : format.language;
    }

    private static String buildTrackIdString(Format format) {
        return format.id == null ? "" : format.id;
    }

    private static String joinWithSeparator(String first, String second) {
        // An empty side yields the other unchanged, so "1280x720" joined with "" stays "1280x720",
        // and "a" with "b" gives "a, b".
        return first.length() == 0 ? second : (second.length() == 0 ? first : first + ", " + second);
    }
}
