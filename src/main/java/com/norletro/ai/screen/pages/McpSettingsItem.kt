/*
 * Builds the MCP part of a settings list: a fixed explanatory note, a row of sync, import and add
 * buttons, and an optional status line. Sync runs manager.syncAll in the caller's scope and then
 * writes a message into operationMessage. Import and add only set the caller-owned dialog flags.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletro.ai.mcp.McpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.McpSettingsItem(
    scope: CoroutineScope,
    manager: McpManager,
    operationMessage: MutableState<String>,
    showImportDialog: MutableState<Boolean>,
    showAddDialog: MutableState<Boolean>
) {
    // The card shows the description, then the button row, then the status line.
    AdvancedCardGroup("MCP 服务") {
        Text(
            "MCP（Model Context Protocol）用于让当前 AI 连接外部工具和数据源。启用服务后，模型可以发现并调用该服务提供的工具；实际调用仍受当前接口、模型能力和授权确认控制。",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Each button has weight 1f, so the three split the row width equally after the 8dp gaps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FilledTonalButton(
                // The click handler is recreated only when the scope or manager changes.
                onClick = remember(scope, manager) {
                    {
                        // The sync runs in the caller's scope, so it is cancelled along with that
                        // scope; if syncAll throws, the message below is never written.
                        scope.launch {
                            // syncAll returns nothing, so the status line below reports that
                            // the sync has finished.
                            manager.syncAll()
                            operationMessage.value = "同步完成"
                        }
                    }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("同步")
            }
            // Import and add only set their flag to true, and nothing in this item sets either
            // flag back to false.
            FilledTonalButton(
                onClick = remember { { showImportDialog.value = true } },
                modifier = Modifier.weight(1f)
            ) {
                Text("导入")
            }
            Button(
                onClick = remember { { showAddDialog.value = true } },
                modifier = Modifier.weight(1f)
            ) {
                Text("添加")
            }
        }
        // A blank or whitespace-only message hides the status line, so setting operationMessage to
        // an empty string removes it.
        if (operationMessage.value.isNotBlank()) {
            Text(
                operationMessage.value,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
