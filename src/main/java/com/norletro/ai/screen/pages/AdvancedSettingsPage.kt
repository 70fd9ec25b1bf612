package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide
import com.norletro.ai.R
import com.norletro.ai.mcp.McpRuntime
import com.norletro.ai.mcp.McpServerConfig
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.GeneralMaterialSwitchSettings
import com.norletro.ai.screen.LegacyBottomNavSettingsPanel
import com.norletro.ai.screen.LegacyInputGlassSettingsPanel
import com.norletro.ai.screen.LegacyWebSearchSettingsPanel

// Title row of a settings sub-page with its back button.
@Composable
internal fun SettingsSubPageHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Lucide.ArrowLeft, contentDescription = null) }
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Software settings: bottom bar style, label and effect, blur and liquid glass, web search, the
 * switch style, MCP services, the web service, and deleting all sessions.
 */
@Composable
fun AdvancedSettingsPage(
    state: AiChatUiState,
    onBack: () -> Unit,
    onVibrationChange: (Boolean) -> Unit,
    onBottomNavStyleChange: (String) -> Unit,
    onBottomLabelStyleChange: (String) -> Unit,
    onNavigationEffectStyleChange: (String) -> Unit,
    onBottomNavBlurEnabledChange: (Boolean) -> Unit,
    onBottomNavBlurRadiusChange: (Float) -> Unit,
    onInputBlurEnabledChange: (Boolean) -> Unit,
    onInputBlurRadiusChange: (Float) -> Unit,
    onLiquidGlassIntensityChange: (Float) -> Unit,
    onLiquidGlassTintAlphaChange: (Float) -> Unit,
    onLiquidGlassEdgeAlphaChange: (Float) -> Unit,
    onLiquidGlassSpecularAlphaChange: (Float) -> Unit,
    onLiquidGlassNoiseAlphaChange: (Float) -> Unit,
    onWebSearchEnabledChange: (Boolean) -> Unit,
    onWebSearchProviderChange: (String) -> Unit,
    onMaterialSwitchOutlineCheckedTrackChange: (Boolean) -> Unit,
    onMaterialSwitchScaleChange: (Float) -> Unit,
    onMaterialSwitchCheckedTrackAlphaChange: (Float) -> Unit,
    onMaterialSwitchCheckedDecorationAlphaChange: (Float) -> Unit,
    onMaterialSwitchThumbAlphaChange: (Float) -> Unit,
    onMaterialSwitchUncheckedTrackAlphaChange: (Float) -> Unit,
    onDeleteAllSessions: () -> Unit,
    onOpenModelSelector: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val operationMessage = remember { mutableStateOf("") }
    val showImportDialog = remember { mutableStateOf(false) }
    val showAddDialog = remember { mutableStateOf(false) }
    val editingServer = remember { mutableStateOf<McpServerConfig?>(null) }
    val webConfig = remember { mutableStateOf(loadWebServerSettings(context)) }
    val portText = remember { mutableStateOf(webConfig.value.port.toString()) }
    val passwordText = remember { mutableStateOf(webConfig.value.accessPassword) }
    val passwordVisible = remember { mutableStateOf(false) }
    // The switch-style sliders edit these copies and report each change.
    val outline = remember(state.materialSwitchOutlineCheckedTrack) { mutableStateOf(state.materialSwitchOutlineCheckedTrack) }
    val scale = remember(state.materialSwitchScale) { mutableStateOf(state.materialSwitchScale) }
    val checkedTrack = remember(state.materialSwitchCheckedTrackAlpha) { mutableStateOf(state.materialSwitchCheckedTrackAlpha) }
    val decoration = remember(state.materialSwitchCheckedDecorationAlpha) { mutableStateOf(state.materialSwitchCheckedDecorationAlpha) }
    val thumb = remember(state.materialSwitchThumbAlpha) { mutableStateOf(state.materialSwitchThumbAlpha) }
    val uncheckedTrack = remember(state.materialSwitchUncheckedTrackAlpha) { mutableStateOf(state.materialSwitchUncheckedTrackAlpha) }
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { SettingsSubPageHeader(stringResource(R.string.software_settings), onBack) }
        item {
            SettingsGlassPanel {
                LegacyBottomNavSettingsPanel(
                    state, onBottomNavBlurEnabledChange, onBottomNavBlurRadiusChange,
                    onBottomNavStyleChange, onBottomLabelStyleChange, onNavigationEffectStyleChange
                )()
            }
        }
        item {
            SettingsGlassPanel {
                LegacyInputGlassSettingsPanel(
                    state, onInputBlurEnabledChange, onInputBlurRadiusChange, onLiquidGlassIntensityChange,
                    onLiquidGlassTintAlphaChange, onLiquidGlassEdgeAlphaChange, onLiquidGlassSpecularAlphaChange,
                    onLiquidGlassNoiseAlphaChange
                )()
            }
        }
        item { SettingsGlassPanel { LegacyWebSearchSettingsPanel(state, onWebSearchEnabledChange, onWebSearchProviderChange)() } }
        item {
            SettingsGlassPanel {
                GeneralMaterialSwitchSettings(
                    outline, onMaterialSwitchOutlineCheckedTrackChange, scale, onMaterialSwitchScaleChange,
                    checkedTrack, onMaterialSwitchCheckedTrackAlphaChange, decoration, onMaterialSwitchCheckedDecorationAlphaChange,
                    thumb, onMaterialSwitchThumbAlphaChange, uncheckedTrack, onMaterialSwitchUncheckedTrackAlphaChange
                )
            }
        }
        item { McpSettingsItem(scope, McpRuntime.get(context), operationMessage, showImportDialog, showAddDialog) }
        item { McpServerList(scope, McpRuntime.get(context), editingServer) }
        item { with(WebServerSettingsItem(context, portText, webConfig, passwordText, passwordVisible)) { invoke() } }
        item {
            Column(Modifier.fillMaxWidth()) {
                Button(
                    onClick = onDeleteAllSessions,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text(stringResource(R.string.delete_all_sessions)) }
            }
        }
    }
    McpServerDialogs(scope, McpRuntime.get(context), showAddDialog, editingServer, showImportDialog, operationMessage)
}
