/*
 * Callback for a tool's approval switch: each call launches a coroutine in the given scope that
 * has the manager update that tool of this server.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.mcp.McpManager
import com.norletro.ai.mcp.McpServerConfig
import com.norletro.ai.mcp.McpToolConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NeedsApprovalToggle(
    private val scope: CoroutineScope,
    private val manager: McpManager,
    private val server: McpServerConfig,
) : (McpToolConfig, Boolean) -> Unit {
    override fun invoke(tool: McpToolConfig, needsApproval: Boolean) {
        scope.launch {
            manager.updateTool(server.id, tool.name) {
                // Only needsApproval changes; copy keeps the tool's other fields as they are.
                it.copy(needsApproval = needsApproval)
            }
        }
    }
}
