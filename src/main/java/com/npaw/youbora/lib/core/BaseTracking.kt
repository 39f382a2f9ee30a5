package com.npaw.youbora.lib.core

abstract class BaseTracking {

    /**
     * Created once on first use, so every component gets the same callback instance; it calls get,
     * so lookups follow the subclass override.
     */
    protected val getterCallback: Getter by lazy { { get(it) } }

    /**
     * Used to map getters into components their options are needed in.
     * It returns [Any] as a common denominator, the returned value should be cast to the proper type
     * before using it.
     * @return the value of the getter assigned to [key]
     */
    internal abstract fun get(key: String): Any?

    /**
     * This callback can be passed as a getter for a component.
     * Note that result types need to be handled and converted as necessary in the component.
     */
    internal fun getGetterCallback(): Getter = getterCallback
}
