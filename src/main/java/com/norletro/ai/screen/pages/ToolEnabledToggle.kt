/*
 * Callback for a tool's enable switch: each call launches, in the given scope, an update of that
 * tool on this server through the manager.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.mcp.McpManager
import com.norletro.ai.mcp.McpServerConfig
import com.norletro.ai.mcp.McpToolConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToolEnabledToggle(
    private val scope: CoroutineScope,
    private val manager: McpManager,
    private val server: McpServerConfig,
) : (McpToolConfig, Boolean) -> Unit {
    override fun invoke(tool: McpToolConfig, enabled: Boolean) {
        scope.launch {
            // The lambda copies the stored tool with only enabled changed.
            manager.updateTool(server.id, tool.name) { it.copy(enabled = enabled) }
        }
    }
}
