/*
 * Draws a collapsible card for agent work mode and a settings dialog that edits the tool-round
 * limit and two workspace paths. The panel keeps the committed limit in Compose state loaded from
 * AgentPreferences, while the dialog holds its own drafts until confirm. Confirm runs
 * validateAgentPaths, which returns an error message or an empty string. Only an empty result lets
 * normalizeAgentPath clean the paths before they are persisted and passed to
 * onWorkspacePathsConfigured. Recent tool events show as one-line rows whose dot color follows
 * their success flag.
 */
package com.norletro.ai.screen.kit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norletro.ai.agent.AgentPreferences
import com.norletro.ai.agent.AiAgentEvent
import java.io.File
import kotlin.math.roundToInt

/**
 * Agent 工作模式面板：展示工作区、工具使用限制与最近的工具调用，并可打开设置对话框。
 */
@Composable
fun AiAgentStatusPanel(
    events: List<AiAgentEvent>,
    workModeEnabled: Boolean,
    projectPath: String,
    onWorkspacePathsConfigured: (String, String) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // Returning before any state is created means that turning work mode off drops the remembered
    // state, so turning it back on starts collapsed with the dialog closed.
    if (!workModeEnabled) return
    val context = LocalContext.current
    var expanded by rememberSaveable { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // Plain remember survives recomposition but not activity recreation; after recreation the
    // value is read again from preferences, which still match because onSave persists every
    // change.
    var toolLimit by remember { mutableStateOf(AgentPreferences.getToolRoundLimit(context)) }
    // Holds the value the dialog opens with; the settings button reloads it from toolLimit so a
    // cancelled edit never carries over to the next opening.
    var draftLimit by rememberSaveable { mutableStateOf(toolLimit.toFloat()) }
    val shape = RoundedCornerShape(24.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // While pressed, the card shrinks to 98.5% and gains a tinted overlay, which stands in for the
    // ripple that indication = null turns off.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.985f else 1f,
        label = "agentPanelScale",
    )
    val pressedOverlay by animateColorAsState(
        targetValue = if (pressed) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.28f) else Color.Transparent,
        label = "agentPanelOverlay",
    )
    LiquidGlassSurface(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 2.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) { expanded = !expanded },
        shape = shape,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(pressedOverlay, shape)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    text = "Agent工作模式",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The settings button has its own click handler, so opening settings does not also
                // toggle the expanded state of the card.
                IconButton(
                    onClick = {
                        draftLimit = toolLimit.toFloat()
                        showSettings = true
                    },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = "设置",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Icon(
                    imageVector = if (expanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                // Falls back from the projectPath argument to the saved folder path, and shows the
                // "not set" text only when both are blank.
                Text(
                    text = "工作区：${
                        projectPath.ifBlank {
                            AgentPreferences.getFolderPath(context).ifBlank { "未设置" }
                        }
                    }",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "工具使用限制：${toolLimit}轮",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Keeps only tool events with a non-blank detail, then the last four of those, so
                // the expanded card lists at most four rows.
                val recentEvents = events.filter { it.type == "tool" && it.detail.isNotBlank() }.takeLast(4)
                if (recentEvents.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        recentEvents.forEach { event -> AgentEventRow(event) }
                    }
                }
            }
        }
    }

    if (showSettings) {
        // Both paths are read from preferences while the dialog is composed, but the dialog uses
        // them only as the starting values of its own saved drafts.
        val folderPath = AgentPreferences.getFolderPath(context)
        val apkPath = AgentPreferences.getApkPath(context)
        AgentSettingsDialog(
            toolLimit = draftLimit,
            folderPath = folderPath,
            apkPath = apkPath,
            onDismiss = { showSettings = false },
            onSave = { nextLimit, nextFolderPath, nextApkPath ->
                toolLimit = nextLimit
                AgentPreferences.setToolRoundLimit(context, nextLimit)
                AgentPreferences.saveWorkspacePaths(context, nextFolderPath, nextApkPath)
                onWorkspacePathsConfigured(nextFolderPath, nextApkPath)
                showSettings = false
            },
            onOpenAllFilesAccess = {
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:${context.packageName}"))
                } else Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION")
                // Below R no screen answers this action, so the tap does nothing there.
                runCatching { context.startActivity(intent) }
            },
        )
    }
}

@Composable
private fun AgentSettingsDialog(
    toolLimit: Float,
    folderPath: String,
    apkPath: String,
    onDismiss: () -> Unit,
    onSave: (Int, String, String) -> Unit,
    onOpenAllFilesAccess: () -> Unit,
) {
    val context = LocalContext.current
    // Each field is a draft seeded once from the parameters; the dialog leaves composition when
    // closed, so every opening starts from fresh values.
    var draftLimit by rememberSaveable { mutableStateOf(toolLimit) }
    var folder by rememberSaveable { mutableStateOf(folderPath) }
    var apk by rememberSaveable { mutableStateOf(apkPath) }
    var error by rememberSaveable { mutableStateOf("") }
    // Below Android R no all-files grant exists, so access counts as granted. It is read again on
    // confirm, so a grant made in the settings screen counts without a recomposition.
    fun hasAllFilesAccess() = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
    // A non-empty error keeps the dialog open and shows the message; only an empty result saves.
    // For example, a slider value of 12.6 rounds to 13 and is then clamped to the preference
    // bounds.
    fun tryConfirm() {
        error = validateAgentPaths(context, folder, apk, hasAllFilesAccess())
        if (error.isBlank()) onSave(draftLimit.roundToInt().coerceIn(AgentPreferences.MIN_TOOL_ROUND_LIMIT, AgentPreferences.MAX_TOOL_ROUND_LIMIT), normalizeAgentPath(folder), normalizeAgentPath(apk))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = ::tryConfirm) {
                Text("确定", style = MaterialTheme.typography.labelMedium)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("业务模式设置", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("工具使用限制：${draftLimit.roundToInt()}轮", style = MaterialTheme.typography.bodyLarge)
                // With a range of 1 to 64 and 62 steps, the slider has 64 stops, one for each
                // whole number, so dragging always lands on an integer value.
                Slider(value = draftLimit, onValueChange = { draftLimit = it }, valueRange = 1f..64f, steps = 62)
                OutlinedTextField(
                    value = folder,
                    onValueChange = {
                        folder = it
                        error = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("项目文件夹") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = apk,
                    onValueChange = {
                        apk = it
                        error = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("APK文件路径") },
                    singleLine = true,
                )
                val hasAllFilesAccess = hasAllFilesAccess()
                Text(
                    text = if (hasAllFilesAccess) "已授予所有文件访问权限" else "未授予所有文件访问权限，无法读取公共存储路径",
                    color = if (hasAllFilesAccess) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = onOpenAllFilesAccess) { Text("打开所有文件访问授权") }
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/**
 * Trims the input and maps blank to an empty string. A content URI is kept as typed, and any other
 * text becomes a canonical file path, so "/a/b/../c" becomes "/a/c" when no symbolic links are
 * involved.
 */
internal fun normalizeAgentPath(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    return if (Uri.parse(trimmed).scheme == "content") trimmed else File(trimmed).canonicalPath
}

/**
 * Checks the folder first and then the APK, and returns the first failing message, or an empty
 * string when both pass. A blank field is not checked at all, so clearing both fields always
 * passes.
 */
internal fun validateAgentPaths(context: Context, folder: String, apk: String, hasAllFilesAccess: Boolean): String {
    val folderText = folder.trim()
    val apkText = apk.trim()
    val folderUri = Uri.parse(folderText)
    val apkUri = Uri.parse(apkText)
    // The persisted grants are read once and shared by both checks. A content URI passes only when
    // an equal URI has a persisted read grant.
    val persisted = context.contentResolver.persistedUriPermissions
    if (folderText.isNotBlank() && folderUri.scheme == "content") {
        if (persisted.none { it.uri == folderUri && it.isReadPermission }) return "项目文件夹 URI 未获得持久读取权限"
    } else if (folderText.isNotBlank()) {
        if (!hasAllFilesAccess) return "请先授予所有文件访问权限"
        if (!File(folderText).isDirectory) return "项目文件夹路径不存在或不是目录"
    }
    if (apkText.isNotBlank() && apkUri.scheme == "content") {
        if (persisted.none { it.uri == apkUri && it.isReadPermission }) return "APK URI 未获得持久读取权限"
    } else if (apkText.isNotBlank()) {
        if (!hasAllFilesAccess) return "请先授予所有文件访问权限"
        val file = File(apkText)
        if (!file.isFile) return "APK路径不存在或不是文件"
        // The extension check ignores case, so "app.APK" passes, but it runs only after the path
        // is confirmed to be an existing regular file.
        if (!file.name.endsWith(".apk", ignoreCase = true)) return "APK路径必须指向 .apk 文件"
    }
    return ""
}

@Composable
private fun AgentEventRow(event: AiAgentEvent) {
    // The success flag has three states: true uses the primary color, false uses the error color,
    // and null, such as a call that has not finished, uses a dimmed neutral color.
    val color = when (event.success) {
        true -> MaterialTheme.colorScheme.primary
        false -> MaterialTheme.colorScheme.error
        null -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f)
    }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A 7dp spacer with a 50 percent corner radius draws a filled circle that acts as the
        // status dot.
        Spacer(Modifier.size(7.dp).background(color, RoundedCornerShape(50)))
        Spacer(Modifier.size(8.dp))
        Text(
            text = event.detail.ifBlank { event.title.ifBlank { event.type } },
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
