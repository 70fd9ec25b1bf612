/*
 * Describes one tool a server offers, with its function name, input schema text and approval flag.
 */
package com.norletro.ai.mcp

data class McpAvailableTool(
    val serverId: String,
    val serverName: String,
    val name: String,
    val functionName: String,
    val description: String,
    val inputSchema: String,
    val needsApproval: Boolean
)
