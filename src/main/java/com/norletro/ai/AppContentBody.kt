/*
 * Renders the main chat UI by building each AiChatScreen callback as a thin lambda that forwards
 * to AiChatViewModel, to MainActivity, or to both, and stacks a DanmakuOverlay on top of the
 * screen. State flows down from the AiChatUiState snapshot given to the constructor, and user
 * actions flow back up through the lambdas. Several lambdas also show a toast using one of the
 * localized strings supplied at construction. Every callback is wrapped in remember, keyed on the
 * objects it captures, so it keeps one identity across recompositions until one of those keys
 * changes. The class holds no mutable state, and invoke is composable, so it can only run inside
 * composition.
 */
package com.norletro.ai

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.norletro.ai.chat.RoomChatSession
import com.norletro.ai.play.AiGameActivity
import com.norletro.ai.screen.AiChatScreen
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.AiChatViewModel
import com.norletro.ai.screen.kit.DanmakuOverlay

/**
 * Holds everything invoke needs: the current UI state snapshot, the view model, the activity, the
 * context used for toasts, the background colour for window presentation, the starting page, and
 * the toast strings. Some of those strings are format templates that are filled in when the toast
 * is shown. All fields are read-only, so a new uiState can only be rendered through a new
 * instance.
 */
internal class AppContentBody(
    private val uiState: AiChatUiState,
    private val toastContext: Context,
    private val viewModel: AiChatViewModel,
    private val toastNewSession: String,
    private val defaultSessionTitle: String,
    private val toastDeleteSession: String,
    private val toastDeleteAllSessions: String,
    private val toastSaveSuccess: String,
    private val activity: MainActivity,
    private val toastRename: String,
    private val toastSwitchProvider: String,
    private val toastNewProvider: String,
    private val backgroundColor: Int,
    private val toastImportApk: String,
    private val initialPage: String,
) {

/**
 * Declared as an operator so an instance can be called like a composable function. It emits one
 * full-screen Box holding the chat screen, with the danmaku overlay above it.
 */
@Composable
operator fun invoke() {
            // The value is read once per composition and serves as the remember key below. Other
            // uiState changes reuse the cached session.
            val danmakuEnabled = uiState.danmakuEnabled
            // The room session is looked up again whenever danmaku is toggled.
            val roomSession = remember(danmakuEnabled) { RoomChatSession.get(toastContext) }
            // TopStart is only the default placement, and the overlay overrides it with its own
            // align modifier. A Box draws its children in order, so the overlay added after the
            // screen is painted above it.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Callbacks keyed only on viewModel survive every recomposition as long as the same
            // view model is passed in. The two keyed on uiState (provider selection and the
            // immersive toggle) are rebuilt whenever a new snapshot arrives, which keeps the
            // values they read from it current. Some lambdas reorder arguments: onAddAttachment
            // receives type then uri but calls addAttachment(uri, type).
            AiChatScreen(
                uiState = uiState,
                onInputChanged = remember(viewModel) { { viewModel.onInputChanged(it) } },
                onSend = remember(viewModel) { { viewModel.onSend() } },
                onStopGeneration = remember(viewModel) { { viewModel.stopGeneration() } },
                onNewSession = remember(viewModel, toastContext, toastNewSession, defaultSessionTitle) {
                    {
                        // No result is checked before the toast, so the confirmation appears as
                        // soon as createSession returns.
                        viewModel.createSession()
                        // The template receives the default title, not the name of the session
                        // just created. For example, a template "Created %s" with "New chat"
                        // yields "Created New chat".
                        toast(toastContext, String.format(toastNewSession, defaultSessionTitle))
                    }
                },
                onSwitchSession = remember(viewModel) { { viewModel.switchSession(it) } },
                onDeleteSession = remember(viewModel, toastContext, toastDeleteSession) {
                    {
                        // The screen's argument goes straight to the view model. The toast text
                        // that follows is fixed and does not name the deleted session.
                        viewModel.deleteSession(it)
                        toast(toastContext, toastDeleteSession)
                    }
                },
                onDeleteAllSessions = remember(viewModel, toastContext, toastDeleteAllSessions) {
                    {
                        // This follows the same call-then-toast pattern, with no argument and a
                        // fixed message.
                        viewModel.deleteAllSessions()
                        toast(toastContext, toastDeleteAllSessions)
                    }
                },
                onSaveSettings = remember(viewModel, toastContext, toastSaveSuccess) {
                    {
                        // saveSettings takes no arguments, so whatever it saves comes from the
                        // view model's own state. The success toast follows without any check of
                        // the outcome.
                        viewModel.saveSettings()
                        toast(toastContext, toastSaveSuccess)
                    }
                },
                onDrawerExpandedChange = remember(activity) { { activity.isDrawerOpen = it } },
                onRegisterDrawerCloser = remember(activity) { { activity.closeDrawerCallback = it } },
                onRenameSession = remember(viewModel, toastContext, toastRename) {
                    { sessionId, newName ->
                        viewModel.renameSession(sessionId, newName)
                        // Unlike the new-session toast, this template is filled with the name the
                        // user entered. For example, "Renamed to %s" with "Work" gives "Renamed to
                        // Work".
                        toast(toastContext, String.format(toastRename, newName))
                    }
                },
                onLanguageChange = remember(viewModel, activity) {
                    {
                        // The order of these three calls matters for the activity. The view model
                        // is told first, then appliedLanguageCode is set, so that field already
                        // holds the new code by the time applyLanguage(it) runs.
                        viewModel.onLanguageChange(it)
                        activity.appliedLanguageCode = it
                        activity.applyLanguage(it)
                    }
                },
                onSelectProvider = remember(viewModel, uiState, toastContext, toastSwitchProvider) {
                    { providerId ->
                        viewModel.onSelectProvider(providerId)
                        // The display name is looked up in the captured uiState, and the raw id is
                        // shown if no provider matches. Example: with providers [(id "p1", name
                        // "Alpha")], providerId "p1" gives "Alpha" and "p9" gives "p9". Because
                        // uiState is a remember key, this list comes from the latest composition.
                        val providerName = uiState.providers.firstOrNull { it.id == providerId }?.name ?: providerId
                        toast(toastContext, String.format(toastSwitchProvider, providerName))
                    }
                },
                onAddProvider = remember(viewModel, toastContext, toastNewProvider) {
                    {
                        // Adding a provider takes no arguments here, and the toast only confirms
                        // that the action was requested.
                        viewModel.onAddProvider()
                        toast(toastContext, toastNewProvider)
                    }
                },
                onProviderNameChange = remember(viewModel) { { viewModel.onProviderNameChange(it) } },
                onProviderApiBaseUrlChange = remember(viewModel) { { viewModel.onProviderApiBaseUrlChange(it) } },
                onProviderApiKeyChange = remember(viewModel) { { viewModel.onProviderApiKeyChange(it) } },
                onProviderModelNameChange = remember(viewModel) { { viewModel.onProviderModelNameChange(it) } },
                onSaveProvider = remember(viewModel) {
                    { name, type, apiBaseUrl, apiKey, modelName ->
                        viewModel.onSaveProvider(name, type, apiBaseUrl, apiKey, modelName)
                    }
                },
                onToggleImmersiveMode = remember(uiState, viewModel, activity, backgroundColor) {
                    {
                        // The new value is the inverse of the captured snapshot; for example,
                        // false in state sends true to both calls below. Since uiState is a key,
                        // the lambda is recreated once the updated state recomposes. A second tap
                        // therefore inverts the new flag, not the stale one.
                        val enabled = !uiState.isImmersiveMode
                        viewModel.onImmersiveModeChange(enabled)
                        // The same flag goes to the activity together with backgroundColor, so the
                        // window presentation changes in the same tap as the stored setting.
                        activity.applyWindowPresentation(enabled, backgroundColor)
                    }
                },
                onPlayGame = remember(activity) { { activity.startActivity(Intent(activity, AiGameActivity::class.java)) } },
                onAddAttachment = remember(viewModel) { { type, uri -> viewModel.addAttachment(uri, type) } },
                onRemoveAttachment = remember(viewModel) { { viewModel.removeAttachment(it) } },
                onConfirmTool = remember(viewModel) { { id, decision -> viewModel.confirmTool(id, decision) } },
                onApkImported = remember(viewModel, toastContext, toastImportApk) {
                    { uri, name ->
                        viewModel.onApkImported(uri, name)
                        // The toast runs right after onApkImported returns. Its fixed text does
                        // not reflect whether the import succeeded.
                        toast(toastContext, toastImportApk)
                    }
                },
                onRetryApk = remember(viewModel) { { viewModel.onRetryApk() } },
                onRegenerateMessage = remember(viewModel) { { viewModel.regenerateMessage(it) } },
                onDanmakuEnabledChange = remember(viewModel) { { viewModel.onDanmakuEnabledChange(it) } },
                onSearchProviderChange = remember(viewModel) { { viewModel.onWebSearchProviderChange(it) } },
                onClearAttachments = remember(viewModel) { { viewModel.clearAttachments() } },
                onDeleteProvider = remember(viewModel) { { viewModel.onDeleteProvider() } },
                onLoadModels = remember(viewModel) { { viewModel.onLoadModels() } },
                onThemeModeChange = remember(viewModel) { { viewModel.onThemeModeChange(it) } },
                onWorkModeToggle = remember(viewModel) { { viewModel.onWorkModeToggle() } },
                onDeepThinkingToggle = remember(viewModel) { { viewModel.onDeepThinkingToggle() } },
                onThinkingLevelChange = remember(viewModel) { { viewModel.onThinkingLevelChange(it) } },
                onWebSearchEnabledChange = remember(viewModel) { { viewModel.onWebSearchEnabledChange(it) } },
                onToolSelected = remember(viewModel) { { viewModel.onToolSelected(it) } },
                onEditMessage = remember(viewModel) { { viewModel.onEditMessage(it) } },
                onCancelEditMessage = remember(viewModel) { { viewModel.onCancelEditMessage() } },
                onWorkspacePathsConfigured = remember(viewModel) { { folderPath, apkPath -> viewModel.onWorkspacePathsConfigured(folderPath, apkPath) } },
                onDrawingAuthorizationRequired = remember(viewModel) { { viewModel.onDrawingAuthorizationRequired() } },
                onVibrationChange = remember(viewModel) { { viewModel.onVibrationChange(it) } },
                onColorStyleChange = remember(viewModel) { { viewModel.onColorStyleChange(it) } },
                onBottomNavStyleChange = remember(viewModel) { { viewModel.onBottomNavStyleChange(it) } },
                onBottomLabelStyleChange = remember(viewModel) { { viewModel.onBottomLabelStyleChange(it) } },
                onNavigationEffectStyleChange = remember(viewModel) { { viewModel.onNavigationEffectStyleChange(it) } },
                onBottomNavBlurEnabledChange = remember(viewModel) { { viewModel.onBottomNavBlurEnabledChange(it) } },
                onBottomNavBlurRadiusChange = remember(viewModel) { { viewModel.onBottomNavBlurRadiusChange(it) } },
                onInputBlurEnabledChange = remember(viewModel) { { viewModel.onInputBlurEnabledChange(it) } },
                onInputBlurRadiusChange = remember(viewModel) { { viewModel.onInputBlurRadiusChange(it) } },
                onLiquidGlassIntensityChange = remember(viewModel) { { viewModel.onLiquidGlassIntensityChange(it) } },
                onLiquidGlassTintAlphaChange = remember(viewModel) { { viewModel.onLiquidGlassTintAlphaChange(it) } },
                onLiquidGlassEdgeAlphaChange = remember(viewModel) { { viewModel.onLiquidGlassEdgeAlphaChange(it) } },
                onLiquidGlassSpecularAlphaChange = remember(viewModel) { { viewModel.onLiquidGlassSpecularAlphaChange(it) } },
                onLiquidGlassNoiseAlphaChange = remember(viewModel) { { viewModel.onLiquidGlassNoiseAlphaChange(it) } },
                onMaterialSwitchOutlineCheckedTrackChange = remember(viewModel) { { viewModel.onMaterialSwitchOutlineCheckedTrackChange(it) } },
                onMaterialSwitchScaleChange = remember(viewModel) { { viewModel.onMaterialSwitchScaleChange(it) } },
                onMaterialSwitchCheckedTrackAlphaChange = remember(viewModel) { { viewModel.onMaterialSwitchCheckedTrackAlphaChange(it) } },
                onMaterialSwitchCheckedDecorationAlphaChange = remember(viewModel) { { viewModel.onMaterialSwitchCheckedDecorationAlphaChange(it) } },
                onMaterialSwitchThumbAlphaChange = remember(viewModel) { { viewModel.onMaterialSwitchThumbAlphaChange(it) } },
                onMaterialSwitchUncheckedTrackAlphaChange = remember(viewModel) { { viewModel.onMaterialSwitchUncheckedTrackAlphaChange(it) } },
                onHideAgentHintChange = remember(viewModel) { { viewModel.onHideAgentHintChange(it) } },
                onDanmakuShowSystemChange = remember(viewModel) { { viewModel.onDanmakuShowSystemChange(it) } },
                onDanmakuTextSizeChange = remember(viewModel) { { viewModel.onDanmakuTextSizeChange(it) } },
                onDanmakuMaxLengthChange = remember(viewModel) { { viewModel.onDanmakuMaxLengthChange(it) } },
                onDanmakuAlphaChange = remember(viewModel) { { viewModel.onDanmakuAlphaChange(it) } },
                onDanmakuRowsChange = remember(viewModel) { { viewModel.onDanmakuRowsChange(it) } },
                onDanmakuSpeedChange = remember(viewModel) { { viewModel.onDanmakuSpeedChange(it) } },
                onRemoveProvider = remember(viewModel) { { viewModel.onRemoveProvider(it) } },
                onUpdateProviderFull = remember(viewModel) { { id, name, baseUrl, apiKey, systemPrompt -> viewModel.onUpdateProviderFull(id, name, baseUrl, apiKey, systemPrompt) } },
                onTemperatureChange = remember(viewModel) { { viewModel.onTemperatureChange(it) } },
                onMaxTokensChange = remember(viewModel) { { viewModel.onMaxTokensChange(it) } },
                onMaxContextRoundsChange = remember(viewModel) { { viewModel.onMaxContextRoundsChange(it) } },
                onSelectDrawingProvider = remember(viewModel) { { viewModel.onSelectDrawingProvider(it) } },
                onAddDrawingProvider = remember(viewModel) { { viewModel.onAddDrawingProvider() } },
                onRemoveDrawingProvider = remember(viewModel) { { viewModel.onRemoveDrawingProvider(it) } },
                onUpdateDrawingProvider = remember(viewModel) {
                    { id, name, baseUrl, accessKey, secretKey, customKey, model ->
                        viewModel.onUpdateDrawingProvider(id, name, baseUrl, accessKey, secretKey, customKey, model)
                    }
                },
                onSelectBuiltInTextModel = remember(viewModel) { { viewModel.onSelectBuiltInTextModel(it) } },
                onSelectBuiltInDrawingModel = remember(viewModel) { { viewModel.onSelectBuiltInDrawingModel(it) } },
                onProjectFolderSelected = remember(viewModel) { { uri, path -> viewModel.onProjectFolderSelected(uri, path) } },
                onSettingsPageEntered = remember(viewModel) { { viewModel.onSettingsPageEntered() } },
                onDismissGpt55ActivityDialog = remember(viewModel) { { viewModel.onDismissGpt55ActivityDialog() } },
                onVerifyCard = remember(viewModel) { { scope, cardNo -> viewModel.verifyCard(scope, cardNo) } },
                onDismissCardAuthorization = remember(viewModel) { { viewModel.onDismissCardAuthorization() } },
                initialPage = initialPage
            )
            // This is drawn last in the Box, so it sits above the chat screen, centred at the top.
            // It reads the same uiState the screen uses, plus the room session remembered above.
            DanmakuOverlay(state = uiState, session = roomSession, modifier = Modifier.align(Alignment.TopCenter))
        }
}
}
