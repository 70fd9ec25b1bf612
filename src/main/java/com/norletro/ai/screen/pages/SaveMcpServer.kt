package com.norletro.ai.screen.pages

import androidx.compose.runtime.MutableState
import com.norletro.ai.mcp.McpManager
import com.norletro.ai.mcp.McpServerConfig

/**
 * Saves a server config through the manager, closing the add dialog on success and otherwise
 * leaving it open and setting an operation message.
 */
suspend fun saveMcpServer(
    manager: McpManager,
    config: McpServerConfig,
    showAddDialog: MutableState<Boolean>,
    operationMessage: MutableState<String?>,
) {
    val result = runCatching { manager.addOrUpdate(config) }
    result.onSuccess { showAddDialog.value = false }
    result.exceptionOrNull()?.let { error ->
        val message = error.message
        // A null or blank error message falls back to a fixed default text.
        operationMessage.value =
            if (message.isNullOrBlank()) "保存 MCP 服务失败" else message
    }
}
