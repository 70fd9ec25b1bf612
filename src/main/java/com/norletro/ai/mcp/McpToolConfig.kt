package com.norletro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * 持久化的工具配置
 */
@Serializable
data class McpToolConfig(
    val name: String = "",
    val description: String = "",
    val inputSchema: String = "{}",
    val enabled: Boolean = true,
    val needsApproval: Boolean = false,
)
