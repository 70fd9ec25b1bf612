/*
 * Click handler that stores this server in the shared editing state; it runs at once, without a
 * coroutine.
 */
package com.norletro.ai.screen.pages

import androidx.compose.runtime.MutableState
import com.norletro.ai.mcp.McpServerConfig

class EditServerClick(
    private val server: McpServerConfig,
    private val editing: MutableState<McpServerConfig?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = server
    }
}
