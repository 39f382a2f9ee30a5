package com.npaw.youbora.lib.video

import android.os.Bundle
import com.npaw.youbora.lib.core.GenericOptions

/**
 * Content metadata given by the app. A value set here wins over the extension's value.
 */
open class VideoOptions : GenericOptions() {
    var id: String? = null
    var type: String? = null
    var audioCodec: String? = null
    var videoCodec: String? = null
    var cdn: String? = null
    var totalBytes: Long? = null
    var genre: String? = null
    var language: String? = null
    var subtitles: String? = null
    var contractedResolution: String? = null
    var imdbId: String? = null
    var gracenoteId: String? = null
    var drm: String? = null
    var containerFormat: String? = null
    var codecProfile: String? = null
    var codecSettings: Bundle = Bundle()
    var mediaPackage: String? = null
    var channel: String? = null
    var saga: String? = null
    var tvShow: String? = null
    var season: String? = null
    var episodeTitle: String? = null
    var transactionCode: String? = null
    var program: String? = null
    var throughput: Long? = null
    var fps: Double? = null
    var price: String? = null
    var cost: String? = null
    var playbackType: String? = null
    var playerWidth: Int? = null
    var playerHeight: Int? = null
    var isLive: Boolean? = null
    var customDimensions: Bundle = Bundle()
    var metrics: Bundle = Bundle()

    /** Error codes that are reported but do not end the view, even when fatal. */
    var errorsNonFatal: Array<String>? = null

    /** Error codes that end the view. */
    var errorsFatal: Array<String>? = null

    /** Error codes that are never reported. */
    var errorsIgnore: Array<String>? = null
}
