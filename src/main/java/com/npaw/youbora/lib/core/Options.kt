package com.npaw.youbora.lib.core

import android.os.Bundle

/**
 * Base of every options holder: the [bundle] keeps the raw values, and [fillOptionsWithBundle]
 * copies them into the typed properties of the subclass.
 */
abstract class Options {

    /** Raw option values, keyed by the subclass's Keys constants. */
    var bundle: Bundle = Bundle()

    /** Copies the values found in [bundle] into the properties. */
    abstract fun fillOptionsWithBundle()
}
