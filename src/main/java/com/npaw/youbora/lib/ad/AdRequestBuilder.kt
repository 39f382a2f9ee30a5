/*
 * Lists the keys sent with ad requests; each value comes from the getter, and keys it returns null
 * for are left out.
 */
package com.npaw.youbora.lib.ad

import com.npaw.youbora.lib.core.Getter
import com.npaw.youbora.lib.core.RequestBuilder

/**
 * Parameters of the ad requests.
 */
class AdRequestBuilder(getter: Getter) : RequestBuilder(getter, KEYS, listOf()) {

    companion object {
        /**
         * No dynamic keys are passed, and only buildParams is public here.
         */
        private val KEYS = listOf(
            "position", "adNumber", "breakNumber", "adPlayhead", "playrate", "adDuration", "adTitle",
            "adResource", "adPlayerVersion", "adExtensionVersion", "adProperties", "adProvider",
            "adCampaign", "adCreativeId", "expectedBreaks", "givenBreaks", "breaksTime", "audio",
            "fullscreen", "skippable", "volume", "adViewability", "adViewedDuration"
        )
    }
}
