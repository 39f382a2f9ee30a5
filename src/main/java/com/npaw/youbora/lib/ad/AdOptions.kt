package com.npaw.youbora.lib.ad

import android.os.Bundle
import com.npaw.youbora.lib.core.GenericOptions

/**
 * Ad metadata given by the app. A value set here wins over the extension's value.
 */
open class AdOptions : GenericOptions() {
    var provider: String? = null
    var campaign: String? = null
    var creativeId: String? = null

    /** Integer lists under "pre", "mid" and "post": the breaks the app expects. */
    var expectedPattern: Bundle = Bundle()
}
