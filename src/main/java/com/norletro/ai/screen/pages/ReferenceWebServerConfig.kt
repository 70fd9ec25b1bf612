/*
 * Serializable web server settings; every field has a default: disabled, localhost-only, port
 * 8099.
 */
package com.norletro.ai.screen.pages

import kotlinx.serialization.Serializable

@Serializable
internal data class ReferenceWebServerConfig(
    val enabled: Boolean = false,
    val port: Int = 8099,
    val localhostOnly: Boolean = true,
    val accessPassword: String = ""
)
