package com.norletro.ai.screen.pages

import com.norletro.ai.mcp.McpManager
import com.norletro.ai.mcp.McpServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler that launches syncMcpServer in the given scope, so invoke returns immediately.
 */
class ConnectServerClick(
    private val scope: CoroutineScope,
    private val manager: McpManager,
    private val server: McpServerConfig,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            syncMcpServer(manager, server)
        }
    }
}
