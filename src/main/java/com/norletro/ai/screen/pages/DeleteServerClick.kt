/*
 * Click handler that launches deletion of this server by its id in the given scope, so invoke
 * returns before the delete runs.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.mcp.McpManager
import com.norletro.ai.mcp.McpServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteServerClick(
    private val scope: CoroutineScope,
    private val manager: McpManager,
    private val server: McpServerConfig,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            manager.delete(server.id)
        }
    }
}
