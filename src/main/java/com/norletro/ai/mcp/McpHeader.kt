/*
 * Serializable name/value pair whose empty-string defaults let missing fields decode.
 */
package com.norletro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class McpHeader(
    val name: String = "",
    val value: String = ""
)
