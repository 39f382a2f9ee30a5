package com.npaw.youbora.lib.session

/**
 * Marks the session API, which may still change.
 */
@RequiresOptIn(message = "The session API may still change.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class ExperimentalSessionApi
