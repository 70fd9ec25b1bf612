/*
 * Serializable server entry where every field has a default, so partial input decodes as enabled
 * streamable HTTP with no headers or tools.
 */
package com.norletro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class McpServerConfig(
    val id: String = "",
    val name: String = "",
    val transport: McpTransportType = McpTransportType.STREAMABLE_HTTP,
    val endpoint: String = "",
    val headers: List<McpHeader> = emptyList(),
    val enabled: Boolean = true,
    val tools: List<McpToolConfig> = emptyList()
)
