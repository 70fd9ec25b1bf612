package com.norletro.ai.screen.pages

import com.norletro.ai.mcp.McpManager
import com.norletro.ai.mcp.McpServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Applies an enable/disable switch change for one server in the background.
internal class McpServerEnableToggle(
    private val scope: CoroutineScope,
    private val manager: McpManager,
    private val server: McpServerConfig
) : (Boolean) -> Unit {
    /**
     * Each change launches its own coroutine; nothing waits for or cancels earlier ones, and no
     * result reaches the caller.
     */
    override fun invoke(enabled: Boolean) {
        scope.launch {
            manager.setEnabled(server.id, enabled)
        }
    }
}
