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
 * Binds the chat screen's callbacks to the view model and host activity. Toast texts come in as
 * plain strings, some used as String.format patterns.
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
 * Draws the chat screen with the danmaku overlay on top. Reads uiState once per composition, so
 * the callbacks below see the snapshot they were built with.
 */
@Composable
operator fun invoke() {
            val danmakuEnabled = uiState.danmakuEnabled
            // The room session is looked up again whenever danmaku is toggled.
            val roomSession = remember(danmakuEnabled) { RoomChatSession.get(toastContext) }
            // Children of a Box draw in order, so the overlay declared after AiChatScreen sits
            // above it.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Each callback is remembered with every value it captures as a key. The lambda
            // identity stays stable across recompositions and is rebuilt only when a captured
            // value changes. onAddAttachment receives (type, uri) and passes them to addAttachment
            // in (uri, type) order.
            AiChatScreen(
                uiState = uiState,
                onInputChanged = remember(viewModel) { { viewModel.onInputChanged(it) } },
                onSend = remember(viewModel) { { viewModel.onSend() } },
                onStopGeneration = remember(viewModel) { { viewModel.stopGeneration() } },
                onCompressConversation = remember(viewModel) { { viewModel.compressConversation() } },
                onCompressProviderChange = remember(viewModel) { { viewModel.onCompressProviderChange(it) } },
                onNewSession = remember(viewModel, toastContext, toastNewSession, defaultSessionTitle) {
                    {
                        viewModel.createSession()
                        // toastNewSession is a format pattern filled with the default title, not a
                        // name read back from the new session. For example, "Created %s" with "New
                        // chat" gives "Created New chat".
                        toast(toastContext, String.format(toastNewSession, defaultSessionTitle))
                    }
                },
                onSwitchSession = remember(viewModel) { { viewModel.switchSession(it) } },
                onDeleteSession = remember(viewModel, toastContext, toastDeleteSession) {
                    {
                        // The toast follows unconditionally once deleteSession returns. No result
                        // is checked.
                        viewModel.deleteSession(it)
                        toast(toastContext, toastDeleteSession)
                    }
                },
                onDeleteAllSessions = remember(viewModel, toastContext, toastDeleteAllSessions) {
                    {
                        // As with single deletion, the toast follows the call with no result
                        // checked.
                        viewModel.deleteAllSessions()
                        toast(toastContext, toastDeleteAllSessions)
                    }
                },
                onSaveSettings = remember(viewModel, toastContext, toastSaveSuccess) {
                    {
                        // The success toast is shown whenever saveSettings returns. It does not
                        // depend on any value the call reports.
                        viewModel.saveSettings()
                        toast(toastContext, toastSaveSuccess)
                    }
                },
                onCheckUpdate = remember(viewModel) { { viewModel.checkUpdate() } },
                onDrawerExpandedChange = remember(activity) { { activity.isDrawerOpen = it } },
                onRegisterDrawerCloser = remember(activity) { { activity.closeDrawerCallback = it } },
                onRenameSession = remember(viewModel, toastContext, toastRename) {
                    { sessionId, newName ->
                        viewModel.renameSession(sessionId, newName)
                        // Shows newName exactly as passed in. The name stored by renameSession is
                        // not read back.
                        toast(toastContext, String.format(toastRename, newName))
                    }
                },
                onImageModelSelect = remember(viewModel) { { viewModel.onImageModelSelect(it) } },
                onImageQualityChange = remember(viewModel) { { viewModel.onImageQualityChange(it) } },
                onImageStyleChange = remember(viewModel) { { viewModel.onImageStyleChange(it) } },
                onImageCountChange = remember(viewModel) { { viewModel.onImageCountChange(it) } },
                onImageSizeChange = remember(viewModel) { { viewModel.onImageSizeChange(it) } },
                onVideoModelSelect = remember(viewModel) { { viewModel.onVideoModelSelect(it) } },
                onVideoSizeChange = remember(viewModel) { { viewModel.onVideoSizeChange(it) } },
                onVideoSpeedChange = remember(viewModel) { { viewModel.onVideoSpeedChange(it) } },
                onVideoDurationChange = remember(viewModel) { { viewModel.onVideoDurationChange(it) } },
                onAudioModelSelect = remember(viewModel) { { viewModel.onAudioModelSelect(it) } },
                onAudioVoiceChange = remember(viewModel) { { viewModel.onAudioVoiceChange(it) } },
                onAudioSpeedChange = remember(viewModel) { { viewModel.onAudioSpeedChange(it) } },
                onAudioFormatChange = remember(viewModel) { { viewModel.onAudioFormatChange(it) } },
                onMap3dModelSelect = remember(viewModel) { { viewModel.onMap3dModelSelect(it) } },
                onMap3dRenderModeChange = remember(viewModel) { { viewModel.onMap3dRenderModeChange(it) } },
                onLanguageChange = remember(viewModel, activity) {
                    {
                        // The view model is updated first. appliedLanguageCode is then assigned
                        // before applyLanguage runs, so the activity already holds the new code
                        // during that call.
                        viewModel.onLanguageChange(it)
                        activity.appliedLanguageCode = it
                        activity.applyLanguage(it)
                    }
                },
                onSelectProvider = remember(viewModel, uiState, toastContext, toastSwitchProvider) {
                    { providerId ->
                        viewModel.onSelectProvider(providerId)
                        // Looks up the name in the uiState snapshot held by this lambda, not in
                        // state produced by onSelectProvider. An id missing from the list is shown
                        // as the raw id.
                        val providerName = uiState.providers.firstOrNull { it.id == providerId }?.name ?: providerId
                        toast(toastContext, String.format(toastSwitchProvider, providerName))
                    }
                },
                onAddProvider = remember(viewModel, toastContext, toastNewProvider) {
                    {
                        // The toast follows onAddProvider with no result checked.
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
                        // Works because uiState is a remember key. Each new state rebuilds this
                        // lambda, so the negation starts from the current mode, not a stale one.
                        val enabled = !uiState.isImmersiveMode
                        viewModel.onImmersiveModeChange(enabled)
                        // Uses the locally computed flag instead of re-reading state. The window
                        // matches the requested mode even before the view model's update reaches
                        // uiState.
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
                        // The toast is shown right after onApkImported returns, whatever the
                        // import does afterwards.
                        toast(toastContext, toastImportApk)
                    }
                },
                onApplyFix = remember(viewModel) { { callId, log -> viewModel.onApplyFix(callId, log) } },
                onRetryApk = remember(viewModel) { { viewModel.onRetryApk() } },
                onRetakeRecord = remember(viewModel) { { viewModel.onRetakeRecord() } },
                onUseRecording = remember(viewModel) { { viewModel.onUseRecording(it) } },
                onRegenerateMessage = remember(viewModel) { { viewModel.regenerateMessage(it) } },
                onPhoneDataCheckedChange = remember(viewModel) { { viewModel.onPhoneDataCheckedChange(it) } },
                onDanmakuEnabledChange = remember(viewModel) { { viewModel.onDanmakuEnabledChange(it) } },
                onDanmakuUseAiChange = remember(viewModel) { { viewModel.onDanmakuUseAiChange(it) } },
                onDanmakuAiContextChange = remember(viewModel) { { viewModel.onDanmakuAiContextChange(it) } },
                onDanmakuAiPollIntervalChange = remember(viewModel) { { viewModel.onDanmakuAiPollIntervalChange(it) } },
                onSendDanmaku = remember(viewModel) { { viewModel.onSendDanmaku(it) } },
                onSearchProviderChange = remember(viewModel) { { viewModel.onSearchProviderChange(it) } },
                onSubAgentModelChange = remember(viewModel) { { viewModel.onSubAgentModelChange(it) } },
                onSubAgentMaxConcurrentChange = remember(viewModel) { { viewModel.onSubAgentMaxConcurrentChange(it) } },
                onSubAgentTimeoutChange = remember(viewModel) { { viewModel.onSubAgentTimeoutChange(it) } },
                onMcpServersChange = remember(viewModel) { { viewModel.onMcpServersChange(it) } },
                onSkillsFolderUriChange = remember(viewModel) { { viewModel.onSkillsFolderUriChange(it) } },
                onSubAgentsFolderUriChange = remember(viewModel) { { viewModel.onSubAgentsFolderUriChange(it) } },
                onEnabledSkillsChange = remember(viewModel) { { viewModel.onEnabledSkillsChange(it) } },
                onToggleSubAgent = remember(viewModel) { { file -> viewModel.onToggleSubAgent(file) } },
                onImageSearchEngineSelect = remember(viewModel) { { viewModel.onImageSearchEngineSelect(it) } },
                onVideoSearchEngineSelect = remember(viewModel) { { viewModel.onVideoSearchEngineSelect(it) } },
                onResearchEngineSelect = remember(viewModel) { { viewModel.onResearchEngineSelect(it) } },
                onOpenCreatePreset = remember(viewModel) { { viewModel.openCreatePresetDialog() } },
                onApplyPreset = remember(viewModel) { { viewModel.applyPreset(it) } },
                onClearAttachments = remember(viewModel) { { viewModel.clearAttachments() } },
                onDeleteCustomPreset = remember(viewModel) { { viewModel.deleteCustomPreset(it) } },
                onSaveCustomPreset = remember(viewModel) {
                    { name, description, providerId, modelName, systemPrompt, temperature, maxTokens ->
                        viewModel.saveCustomPreset(name, description, providerId, modelName, systemPrompt, temperature, maxTokens)
                    }
                },
                onDeleteImageModelCard = remember(viewModel) { { viewModel.onDeleteImageModelCard(it) } },
                onToggleImageDefaultCard = remember(viewModel) { { viewModel.onToggleImageDefaultCard(it) } },
                onAddImageModelCard = remember(viewModel) { { viewModel.onAddImageModelCard() } },
                onWorkModelSelect = remember(viewModel) { { viewModel.onWorkModelSelect(it) } },
                onDeleteProvider = remember(viewModel) { { viewModel.onDeleteProvider() } },
                onAddAudioModelCard = remember(viewModel) { { viewModel.onAddAudioModelCard() } },
                initialPage = initialPage
            )
            // Modifier.align overrides the Box's TopStart default, centring the overlay
            // horizontally. The overlay draws from the roomSession remembered above, which is
            // fetched again only when danmakuEnabled changes.
            DanmakuOverlay(uiState = uiState, session = roomSession, modifier = Modifier.align(Alignment.TopCenter))
        }
}
}
