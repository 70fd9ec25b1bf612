/*
 * Shows the MCP servers from McpManager's servers and statuses flows and changes them through
 * dialogs. The list and McpServerDialogs share the editing state. An edit button puts a server
 * into it, and the dialog opens while it is non-null, or for a new empty config while the add flag
 * is set. Changes are launched in the caller's coroutine scope, so they run after the click
 * returns, and the list redraws when the flows emit.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletro.ai.mcp.McpConnectionStatus
import com.norletro.ai.mcp.McpManager
import com.norletro.ai.mcp.McpServerConfig
import com.norletro.ai.mcp.McpTransportType
import com.norletro.ai.screen.OptionChips
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The configured MCP servers, each with its status, enable switch, sync, edit and delete, and its
 * tools with their enable switch and approval box.
 */
@Composable
internal fun McpServerList(
    scope: CoroutineScope,
    manager: McpManager,
    editing: MutableState<McpServerConfig?>
) {
    // Either flow emitting recomposes the whole list. Statuses are looked up by server id, and a
    // missing entry is null.
    val servers by manager.servers.collectAsState()
    val statuses by manager.statuses.collectAsState()
    servers.forEach { server ->
        AdvancedCardGroup(server.name) {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(server.endpoint, style = MaterialTheme.typography.bodySmall)
                        Text(statusText(statuses[server.id]), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                    // A new handler object built from the scope, manager and this server is
                    // created on every recomposition.
                    Switch(checked = server.enabled, onCheckedChange = McpServerEnableToggle(scope, manager, server))
                }
                Row {
                    TextButton(onClick = ConnectServerClick(scope, manager, server)) { Text("同步") }
                    TextButton(onClick = EditServerClick(server, editing)) { Text("编辑") }
                    TextButton(onClick = DeleteServerClick(scope, manager, server)) { Text("删除") }
                }
                // These two handlers are built once per server and shared by all of its tools.
                // Each call passes the tool and the new checked value.
                val onToolEnabled = ToolEnabledToggle(scope, manager, server)
                val onNeedsApproval = NeedsApprovalToggle(scope, manager, server)
                server.tools.forEach { tool ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tool.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                        Text("需确认", style = MaterialTheme.typography.labelSmall)
                        Checkbox(checked = tool.needsApproval, onCheckedChange = { onNeedsApproval(tool, it) })
                        Switch(checked = tool.enabled, onCheckedChange = { onToolEnabled(tool, it) })
                    }
                }
            }
        }
    }
}

/**
 * The add or edit and the import dialogs, opened by their flags. They are composed with the page,
 * not with a list item, so a button opens its dialog wherever the page is scrolled.
 */
@Composable
internal fun McpServerDialogs(
    scope: CoroutineScope,
    manager: McpManager,
    showAddDialog: MutableState<Boolean>,
    editing: MutableState<McpServerConfig?>,
    showImportDialog: MutableState<Boolean>,
    operationMessage: MutableState<String>
) {
    if (showImportDialog.value) {
        McpImportDialog(scope, manager, operationMessage) { showImportDialog.value = false }
    }
    // An edited server takes precedence over the add flag. Adding uses a default
    // McpServerConfig(), and the dialog title treats a blank id as adding.
    val target = editing.value ?: if (showAddDialog.value) McpServerConfig() else null
    if (target != null) {
        // Dismissal clears both the editing target and the add flag, so the dialog closes
        // whichever one opened it.
        McpServerDialog(target, scope, manager) { editing.value = null; showAddDialog.value = false }
    }
}

/**
 * A null status, or any status not matched above, shows the not-connected label. Reconnecting
 * shows its attempt and maximum, for example 2/5. An error shows its message verbatim.
 */
private fun statusText(status: McpConnectionStatus?): String = when (status) {
    McpConnectionStatus.Connected -> "已连接"
    McpConnectionStatus.Connecting -> "连接中"
    is McpConnectionStatus.Reconnecting -> "重连中 ${status.attempt}/${status.maximum}"
    is McpConnectionStatus.Error -> status.message
    else -> "未连接"
}

// Name, address and transport of a new or edited server; saving closes it only on success.
@Composable
private fun McpServerDialog(
    server: McpServerConfig,
    scope: CoroutineScope,
    manager: McpManager,
    onDismiss: () -> Unit
) {
    // The form state is keyed on the server, so opening the dialog for a different config starts
    // from that config's values.
    val name = remember(server) { mutableStateOf(server.name) }
    val endpoint = remember(server) { mutableStateOf(server.endpoint) }
    // The transport is held as an enum name, the same keys the option chips use, and is converted
    // back with valueOf on save.
    val transport = remember(server) { mutableStateOf(server.transport.name) }
    val open = remember(server) { mutableStateOf(true) }
    val error = remember(server) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (server.id.isBlank()) "添加 MCP 服务" else "编辑 MCP 服务") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
                OutlinedTextField(endpoint.value, { endpoint.value = it }, Modifier.fillMaxWidth(), label = { Text("地址") }, singleLine = true)
                OptionChips(listOf(McpTransportType.STREAMABLE_HTTP.name to "Streamable HTTP", McpTransportType.SSE.name to "SSE"), transport.value) { transport.value = it }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val config = server.copy(name = name.value, endpoint = endpoint.value, transport = McpTransportType.valueOf(transport.value))
                scope.launch {
                    // open starts true. The dialog is dismissed only if saveMcpServer has set it
                    // to false. Otherwise it stays open, and any error it stored is shown.
                    saveMcpServer(manager, config, open, error)
                    if (!open.value) onDismiss()
                }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

// Pasted MCP configuration: every server it holds is added; the dialog stays open on an error.
@Composable
private fun McpImportDialog(scope: CoroutineScope, manager: McpManager, operationMessage: MutableState<String>, onDismiss: () -> Unit) {
    // The pasted text and the error are remembered only while the dialog is composed. Closing it
    // discards both.
    val text = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("导入 MCP 服务") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("JSON") }, minLines = 6)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // Servers are added one by one in parse order. A failure stops the loop, but
                    // servers added before it stay added. On success, the message reports the
                    // number of parsed servers. A failure keeps the dialog open and shows the
                    // exception message, or a generic label when that message is blank.
                    runCatching { manager.parseImport(text.value).onEach { manager.addOrUpdate(it) } }
                        .onSuccess { operationMessage.value = "已导入 ${it.size} 个服务"; onDismiss() }
                        .onFailure { error.value = it.message.orEmpty().ifBlank { "导入 MCP 服务失败" } }
                }
            }) { Text("导入") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
