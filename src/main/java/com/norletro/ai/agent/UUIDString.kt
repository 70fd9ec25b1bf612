/*
 * Returns a new random UUID in its standard text form on each call.
 */
package com.norletro.ai.agent

import java.util.UUID

internal object UUIDString {
    fun next(): String = UUID.randomUUID().toString()
}
