package com.npaw.youbora.lib.core

import android.os.Bundle
import com.npaw.youbora.lib.utils.extensions.getDoubleIfContained
import com.npaw.youbora.lib.utils.extensions.getIntIfContained
import com.npaw.youbora.lib.utils.extensions.getLongIfContained

abstract class GenericOptions : Options() {

    /** Bitrate of the current media. */
    var bitrate: Long? = null

    /** Duration of the current media. */
    var duration: Double? = null

    /** Height of the media rendition. */
    var mediaHeight: Int? = null

    /** Width of the media rendition. */
    var mediaWidth: Int? = null

    /** Contains metadata for the current content. */
    var metadata: Bundle = Bundle()

    /** Resource of the current content. */
    var resource: String? = null

    /** Title of the content. */
    var title: String? = null

    object Keys {
        const val BITRATE = "bitrate"
        const val DURATION = "duration"
        const val MEDIA_HEIGHT = "mediaHeight"
        const val MEDIA_WIDTH = "mediaWidth"
        const val METADATA = "metadata"
        const val RESOURCE = "resource"
        const val TITLE = "title"
    }

    /**
     * A field is assigned only when its lookup returns non-null, so absent keys keep the field's
     * current value; filling never resets a field to null.
     */
    override fun fillOptionsWithBundle() {
        bundle.getLongIfContained(Keys.BITRATE)?.also { bitrate = it }
        bundle.getDoubleIfContained(Keys.DURATION)?.also { duration = it }
        bundle.getIntIfContained(Keys.MEDIA_HEIGHT)?.also { mediaHeight = it }
        bundle.getIntIfContained(Keys.MEDIA_WIDTH)?.also { mediaWidth = it }
        // Bundle.getBundle returns null for a missing key or a value of another type, leaving
        // metadata as its existing non-null Bundle.
        bundle.getBundle(Keys.METADATA)?.also { metadata = it }
        bundle.getString(Keys.RESOURCE)?.also { resource = it }
        bundle.getString(Keys.TITLE)?.also { title = it }
    }
}
