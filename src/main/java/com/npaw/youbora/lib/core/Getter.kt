package com.npaw.youbora.lib.core

/**
 * Looks up a tracking value by its key; null when the value is unknown.
 */
typealias Getter = (String) -> Any?
