/*
 * Forwards a server's id to the manager to sync that one server.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.mcp.McpManager
import com.norletro.ai.mcp.McpServerConfig

internal suspend fun syncMcpServer(manager: McpManager, server: McpServerConfig) {
    manager.syncServer(server.id)
}
