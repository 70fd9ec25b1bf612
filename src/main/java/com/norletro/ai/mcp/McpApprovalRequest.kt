/*
 * Holds a server's id and name, a tool name, a description and argument text.
 */
package com.norletro.ai.mcp

data class McpApprovalRequest(
    val serverId: String,
    val serverName: String,
    val toolName: String,
    val description: String,
    val arguments: String
)
