/*
 * Lists the query keys for video analytics requests and passes them to RequestBuilder: the full
 * set for regular requests, and the subset that changes during playback for pings, which
 * buildPingParams fills through the base class.
 */
package com.npaw.youbora.lib.video

import com.npaw.youbora.lib.core.Getter
import com.npaw.youbora.lib.core.RequestBuilder

/**
 * Parameters of the video requests. Pings carry the values that change while playing.
 */
class VideoRequestBuilder(getter: Getter) : RequestBuilder(getter, KEYS, PING_KEYS) {

    /**
     * Delegates to buildDynamicParams of RequestBuilder. The default argument is evaluated again
     * on each call, so calls that omit it never share one map.
     */
    fun buildPingParams(params: Map<String, String> = mutableMapOf()): Map<String, String> {
        return buildDynamicParams(params)
    }

    companion object {
        private val PING_KEYS = listOf(
            "playhead", "playrate", "bitrate", "througput", "fps", "droppedFrames", "latency",
            "cdnDownloadedTraffic", "p2pDownloadedTraffic", "uploadTraffic", "metrics"
        )

        /**
         * KEYS begins with every ping key, so every value a ping carries also belongs to the full
         * set.
         */
        private val KEYS = PING_KEYS + listOf(
            "mediaDuration", "title", "mediaResource", "mediaHeight", "mediaWidth", "playerVersion",
            "pluginVersion", "properties", "contentId", "contentType", "audioCodec", "videoCodec",
            "cdn", "parsedResource", "totalBytes", "genre", "contentLanguage", "subtitles",
            "contractedResolution", "imdbID", "gracenoteID", "drm", "containerFormat",
            "codecProfile", "codecSettings", "package", "channel", "saga", "tvshow", "season",
            "titleEpisode", "transactionCode", "program", "price", "cost", "playbackType",
            "playerWidth", "playerHeight", "live", "customDimensions"
        )
    }
}
