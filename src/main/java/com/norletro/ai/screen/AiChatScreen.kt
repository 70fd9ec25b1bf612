/*
 * Composes the main app screen from one AiChatUiState and a long list of callbacks, holding only a
 * few pieces of screen-local state. AiChatScreenPageContent receives every page callback along
 * with the selected tab, the model-selector flag, the settings bar-hiding flag, the measured bar
 * padding and the bar itself, and returns a page renderer that SmoothPageTransition calls with the
 * current tab. The bottom bar measures its own height into chatBottomPadding wherever it is
 * placed. Dialogs come after the pages, so they draw on top: the model selector from a local flag,
 * card entry from two state flags and MCP approval from a pending request in the state.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.norletro.ai.R
import com.norletro.ai.auth.CardScope
import com.norletro.ai.screen.kit.BottomNavBar
import com.norletro.ai.screen.kit.SmoothPageTransition
import com.norletro.ai.screen.pages.ModelSelectorCardContent

/**
 * The main screen: owns the selected tab and the page-level flags, builds the page router and
 * draws the bottom bar, the model selector, the card dialog and the MCP approval dialog over the
 * pages.
 */
@Composable
fun AiChatScreen(
    uiState: AiChatUiState,
    onInputChanged: (String) -> Unit,
    onSend: () -> Unit,
    onStopGeneration: () -> Unit,
    onNewSession: () -> Unit,
    onSwitchSession: (String) -> Unit,
    onDeleteSession: (String) -> Unit,
    onDeleteAllSessions: () -> Unit,
    onSaveSettings: () -> Unit,
    onDrawerExpandedChange: (Boolean) -> Unit,
    onRegisterDrawerCloser: ((() -> Unit)?) -> Unit,
    onRenameSession: (String, String) -> Unit,
    onLanguageChange: (String) -> Unit,
    onSelectProvider: (String) -> Unit,
    onAddProvider: () -> Unit,
    onProviderNameChange: (String) -> Unit,
    onProviderApiBaseUrlChange: (String) -> Unit,
    onProviderApiKeyChange: (String) -> Unit,
    onProviderModelNameChange: (String) -> Unit,
    onSaveProvider: (String, String, String, String, String) -> Unit,
    onToggleImmersiveMode: () -> Unit,
    onPlayGame: () -> Unit,
    onAddAttachment: (String, String) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onConfirmTool: (String, Boolean) -> Unit,
    onApkImported: (String, String?) -> Unit,
    onRetryApk: () -> Unit,
    onRegenerateMessage: (String) -> Unit,
    onDanmakuEnabledChange: (Boolean) -> Unit,
    onSearchProviderChange: (String) -> Unit,
    onClearAttachments: () -> Unit,
    onDeleteProvider: () -> Unit,
    onLoadModels: () -> Unit,
    onThemeModeChange: (String) -> Unit,
    onWorkModeToggle: () -> Unit,
    onDeepThinkingToggle: () -> Unit,
    onThinkingLevelChange: (Int) -> Unit,
    onWebSearchEnabledChange: (Boolean) -> Unit,
    onToolSelected: (String?) -> Unit,
    onEditMessage: (String) -> Unit,
    onCancelEditMessage: () -> Unit,
    onWorkspacePathsConfigured: (String, String?) -> Unit,
    onDrawingAuthorizationRequired: () -> Unit,
    onVibrationChange: (Boolean) -> Unit,
    onColorStyleChange: (String?) -> Unit,
    onBottomNavStyleChange: (String?) -> Unit,
    onBottomLabelStyleChange: (String?) -> Unit,
    onNavigationEffectStyleChange: (String?) -> Unit,
    onBottomNavBlurEnabledChange: (Boolean) -> Unit,
    onBottomNavBlurRadiusChange: (Float) -> Unit,
    onInputBlurEnabledChange: (Boolean) -> Unit,
    onInputBlurRadiusChange: (Float) -> Unit,
    onLiquidGlassIntensityChange: (Float) -> Unit,
    onLiquidGlassTintAlphaChange: (Float) -> Unit,
    onLiquidGlassEdgeAlphaChange: (Float) -> Unit,
    onLiquidGlassSpecularAlphaChange: (Float) -> Unit,
    onLiquidGlassNoiseAlphaChange: (Float) -> Unit,
    onMaterialSwitchOutlineCheckedTrackChange: (Boolean) -> Unit,
    onMaterialSwitchScaleChange: (Float) -> Unit,
    onMaterialSwitchCheckedTrackAlphaChange: (Float) -> Unit,
    onMaterialSwitchCheckedDecorationAlphaChange: (Float) -> Unit,
    onMaterialSwitchThumbAlphaChange: (Float) -> Unit,
    onMaterialSwitchUncheckedTrackAlphaChange: (Float) -> Unit,
    onHideAgentHintChange: (Boolean) -> Unit,
    onDanmakuShowSystemChange: (Boolean) -> Unit,
    onDanmakuTextSizeChange: (Float) -> Unit,
    onDanmakuMaxLengthChange: (Int) -> Unit,
    onDanmakuAlphaChange: (Float) -> Unit,
    onDanmakuRowsChange: (Int) -> Unit,
    onDanmakuSpeedChange: (Float) -> Unit,
    onRemoveProvider: (String) -> Unit,
    onUpdateProviderFull: (String, String, String, String, String) -> Unit,
    onTemperatureChange: (Double) -> Unit,
    onMaxTokensChange: (Int) -> Unit,
    onMaxContextRoundsChange: (Int) -> Unit,
    onSelectDrawingProvider: (String) -> Unit,
    onAddDrawingProvider: () -> Unit,
    onRemoveDrawingProvider: (String) -> Unit,
    onUpdateDrawingProvider: (String, String, String, String, String, String, String) -> Unit,
    onSelectBuiltInTextModel: (String) -> Unit,
    onSelectBuiltInDrawingModel: (String) -> Unit,
    onProjectFolderSelected: (String, String) -> Unit,
    onSettingsPageEntered: () -> Unit,
    onDismissGpt55ActivityDialog: () -> Unit,
    onVerifyCard: (CardScope, String) -> Unit,
    onDismissCardAuthorization: () -> Unit,
    initialPage: String,
) {
    // rememberSaveable keeps the selected tab across recreation; initialPage is read only when no
    // saved value exists, so a later change to it is ignored.
    val selectedTab = rememberSaveable { mutableStateOf(initialPage) }
    // A plain remember, so after recreation the model selector starts closed.
    val showModelSelector = remember { mutableStateOf(false) }
    // Written by the page content; while true, this screen draws no bottom bar. Like the flag
    // above, it resets to false after recreation.
    val hideBottomNavForSettings = remember { mutableStateOf(false) }
    // Room the chat leaves for the bottom bar drawn over it, measured wherever the bar is drawn
    // (here, or by the compact chat over its own bottom edge).
    val chatBottomPadding = remember { mutableStateOf(0.dp) }
    // Needed to turn the measured pixel height into dp.
    val density = LocalDensity.current
    // One bar composable shared by both placements, so style, selected tab and height measurement
    // stay the same whichever one draws it.
    val bottomBar: @Composable () -> Unit = {
        Box(Modifier.onSizeChanged { chatBottomPadding.value = with(density) { it.height.toDp() } }) {
            // Tab changes write straight to selectedTab, which also drives the page transition
            // below.
            BottomNavBar(
                style = uiState.bottomNavStyle,
                selectedTab = selectedTab.value,
                onTabChange = { selectedTab.value = it },
                vibrationEnabled = uiState.vibrationEnabled,
                labelStyle = uiState.bottomLabelStyle,
                navigationEffectStyle = uiState.navigationEffectStyle,
                blurEnabled = uiState.bottomNavBlurEnabled,
                blurRadius = uiState.bottomNavBlurRadius.dp,
            )
        }
    }
    // BoxWithConstraints supplies maxWidth, used both by the page content and by the compact-chat
    // check.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Rebuilt on every recomposition of the box. The arguments are positional and many share a
        // type, such as the (Float) -> Unit setters, so they must keep the exact order of
        // AiChatScreenPageContent's parameters; a swap would still compile but wire the wrong
        // callback.
        val pageContent = AiChatScreenPageContent(
            maxWidth, uiState, onInputChanged, onSend, onStopGeneration, onNewSession, onSwitchSession,
            onDeleteSession, onDeleteAllSessions, selectedTab, showModelSelector, onLoadModels, onRenameSession,
            onThemeModeChange, onToggleImmersiveMode, onAddAttachment, onRemoveAttachment, onWorkModeToggle,
            onDeepThinkingToggle, onThinkingLevelChange, onWebSearchEnabledChange, onSearchProviderChange,
            onToolSelected, onRegenerateMessage, onEditMessage, onCancelEditMessage, onWorkspacePathsConfigured,
            onDrawerExpandedChange, onRegisterDrawerCloser, onDrawingAuthorizationRequired, onVibrationChange,
            onColorStyleChange, onBottomNavStyleChange, onBottomLabelStyleChange, onNavigationEffectStyleChange,
            onBottomNavBlurEnabledChange, onBottomNavBlurRadiusChange, onInputBlurEnabledChange,
            onInputBlurRadiusChange, onLiquidGlassIntensityChange, onLiquidGlassTintAlphaChange,
            onLiquidGlassEdgeAlphaChange, onLiquidGlassSpecularAlphaChange, onLiquidGlassNoiseAlphaChange,
            onMaterialSwitchOutlineCheckedTrackChange, onMaterialSwitchScaleChange,
            onMaterialSwitchCheckedTrackAlphaChange, onMaterialSwitchCheckedDecorationAlphaChange,
            onMaterialSwitchThumbAlphaChange, onMaterialSwitchUncheckedTrackAlphaChange, onHideAgentHintChange,
            onDanmakuEnabledChange, onDanmakuShowSystemChange, onDanmakuTextSizeChange, onDanmakuMaxLengthChange,
            onDanmakuAlphaChange, onDanmakuRowsChange, onDanmakuSpeedChange, onLanguageChange, onSaveSettings,
            onSelectProvider, onAddProvider, onRemoveProvider, onUpdateProviderFull, onTemperatureChange,
            onMaxTokensChange, onMaxContextRoundsChange, onSelectDrawingProvider, onAddDrawingProvider,
            onRemoveDrawingProvider, onUpdateDrawingProvider, onSelectBuiltInTextModel, onSelectBuiltInDrawingModel,
            onProjectFolderSelected, onApkImported, hideBottomNavForSettings, onSettingsPageEntered,
            onDismissGpt55ActivityDialog, onPlayGame, chatBottomPadding, bottomBar
        )
        // Animates between pages keyed by the selected tab name; the renderer is called with the
        // transition's scope and the page being shown.
        SmoothPageTransition(
            targetState = selectedTab.value,
            pageOrder = listOf("chat", "stats", "drawing", "other", "settings"),
            modifier = Modifier.fillMaxSize(),
        ) { page -> pageContent(this, page) }

        // The compact chat page holds the bar itself; every other page gets it here.
        val compactChat = selectedTab.value == "chat" && maxWidth < 840.dp
        // E.g. chat at 600 dp wide is compact and gets no bar from here, while chat at 900 dp, or
        // any other tab, gets it unless the settings flag hides it.
        if (!compactChat && !hideBottomNavForSettings.value) {
            // The bar sits over the bottom of the pages rather than below them, which is why the
            // chat needs the measured padding.
            Box(Modifier.align(Alignment.BottomCenter)) {
                bottomBar()
            }
        }
    }

    // Opened by the page content through showModelSelector; an outside tap or back closes it.
    if (showModelSelector.value) {
        Dialog(onDismissRequest = { showModelSelector.value = false }) {
            Card {
                Column(Modifier.padding(16.dp)) {
                    // The list state is created when the dialog opens, so the list starts at the
                    // top each time. Picking a model passes it on as the provider's model name and
                    // closes the dialog.
                    ModelSelectorCardContent(
                        modelListState = rememberLazyListState(),
                        displayedModels = uiState.models,
                        currentModelText = uiState.activeProvider?.selectedModel.orEmpty(),
                        onSelectModel = {
                            onProviderModelNameChange(it)
                            showModelSelector.value = false
                        },
                        state = uiState,
                    )
                }
            }
        }
    }

    // The text flag wins when both flags are set; with neither set no card dialog is shown.
    val cardScope = when {
        uiState.showTextCardAuthorization -> CardScope.TEXT
        uiState.showDrawingCardAuthorization -> CardScope.DRAWING
        else -> null
    }
    cardScope?.let { scope ->
        val cardNo = remember(scope) { mutableStateOf("") }
        // The card field is remembered per scope, so switching between text and drawing, or
        // reopening, starts from an empty field. The state's error text shows under it, and
        // confirming sends the scope with the entered card text.
        AlertDialog(
            onDismissRequest = onDismissCardAuthorization,
            title = { Text(stringResource(if (scope == CardScope.TEXT) R.string.card_auth_title else R.string.drawing_card_auth_title)) },
            text = {
                Column {
                    OutlinedTextField(cardNo.value, { cardNo.value = it }, singleLine = true, placeholder = { Text(stringResource(R.string.card_key_hint)) })
                    if (uiState.error.isNotBlank()) Text(uiState.error)
                }
            },
            confirmButton = { TextButton(onClick = { onVerifyCard(scope, cardNo.value) }) { Text(stringResource(android.R.string.ok)) } },
            dismissButton = { TextButton(onClick = onDismissCardAuthorization) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // onDismissRequest does nothing, so a pending request is answered only by one of the two
    // buttons, which pass the tool name with true or false.
    uiState.pendingMcpApproval?.let { request ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("${request.serverName} · ${request.toolName}") },
            text = { Text("${request.description}\n\n${request.arguments}", Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { TextButton(onClick = { onConfirmTool(request.toolName, true) }) { Text("允许") } },
            dismissButton = { TextButton(onClick = { onConfirmTool(request.toolName, false) }) { Text("拒绝") } },
        )
    }
}
