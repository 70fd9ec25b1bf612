/*
 * Holds the whole chat screen's state as one immutable value and derives smaller views of it for
 * the sidebar and the chat pane. Each field has a default, so an instance built with no arguments
 * already names a text provider and a drawing provider, and their IDs match the default active
 * IDs. The active text and drawing providers are looked up on each read, not stored. Both derived
 * views read the active session and provider on each call, so they always match the fields of this
 * snapshot.
 */
package com.norletro.ai.screen

import com.norletro.ai.agent.AiAgentEvent
import com.norletro.ai.auth.NorleTroDefaults
import com.norletro.ai.mcp.McpApprovalRequest
import com.norletro.ai.model.AiModel
import com.norletro.ai.model.AiProvider
import com.norletro.ai.model.ChatAttachment
import com.norletro.ai.model.ChatMessage

/**
 * Changes are made by copying this data class with new field values. Equality compares every
 * constructor field, so any field change yields a value that is not equal to the old one. The
 * default models list maps each entry of NorleTroDefaults.textModels to an AiModel that uses its
 * apiModel and the same built-in label as the default provider's name.
 */
data class AiChatUiState(
    val isReady: Boolean = true,
    val languageCode: String = "zh",
    val themeMode: String = "system",
    val colorStyle: String = "dynamic",
    val bottomNavStyle: String = "floating",
    val bottomLabelStyle: String = "selected",
    val navigationEffectStyle: String = "aura",
    val bottomNavBlurEnabled: Boolean = false,
    val bottomNavBlurRadius: Float = 0f,
    val inputBlurEnabled: Boolean = false,
    val inputBlurRadius: Float = 0f,
    val liquidGlassIntensity: Float = 0.6f,
    val liquidGlassTintAlpha: Float = 0.25f,
    val liquidGlassEdgeAlpha: Float = 0.35f,
    val liquidGlassSpecularAlpha: Float = 0.18f,
    val liquidGlassNoiseAlpha: Float = 0.08f,
    val vibrationEnabled: Boolean = false,
    val isImmersiveMode: Boolean = false,
    val input: String = "",
    val isSending: Boolean = false,
    val error: String = "",
    val providers: List<AiProvider> = listOf(
        AiProvider(
            id = "default",
            name = "内置文字模型",
            baseUrl = "https://api.gemai.cc/v1",
            apiKey = "YOUR_API_KEY",
            selectedModel = "gpt-5.5",
            selectedDrawingModel = "gpt-5.5"
        )
    ),
    val activeProviderId: String = "default",
    val models: List<AiModel> = NorleTroDefaults.textModels.map { AiModel(it.apiModel, "内置文字模型") },
    val isLoadingModels: Boolean = false,
    val sessions: List<SidebarSessionItem> = emptyList(),
    val currentSessionId: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val pendingAttachments: List<ChatAttachment> = emptyList(),
    val workModeEnabled: Boolean = false,
    val projectFolderUri: String = "",
    val projectFolderPath: String = "",
    val deepThinkingEnabled: Boolean = false,
    val thinkingLevel: Int = 0,
    val webSearchEnabled: Boolean = false,
    val webSearchProvider: String = "auto",
    val materialSwitchOutlineCheckedTrack: Boolean = false,
    val materialSwitchScale: Float = 1f,
    val materialSwitchCheckedTrackAlpha: Float = 1f,
    val materialSwitchCheckedDecorationAlpha: Float = 1f,
    val materialSwitchThumbAlpha: Float = 1f,
    val materialSwitchUncheckedTrackAlpha: Float = 1f,
    val hideAgentHint: Boolean = false,
    val danmakuEnabled: Boolean = false,
    val danmakuShowSystem: Boolean = false,
    val danmakuTextSize: Float = 15f,
    val danmakuMaxLength: Int = 48,
    val danmakuAlpha: Float = 0.82f,
    val danmakuRows: Int = 3,
    val danmakuSpeed: Float = 1f,
    val agentEvents: List<AiAgentEvent> = emptyList(),
    val importedApkUri: String = "",
    val importedApkName: String = "",
    val importedApkReport: String = "",
    val apkAnalysisRunning: Boolean = false,
    val showModelSelector: Boolean = false,
    val showAboutDialog: Boolean = false,
    val showTextCardAuthorization: Boolean = false,
    val showDrawingCardAuthorization: Boolean = false,
    val gpt55ActivityDialogVisible: Boolean = false,
    val gpt55ActivityDialogContent: String = "",
    val drawingProviders: List<AiProvider> = listOf(
        AiProvider(
            id = "draw-default",
            name = "内置绘图模型",
            baseUrl = "https://api.gemai.cc/v1",
            apiKey = "YOUR_API_KEY",
            selectedModel = "gpt-image-2",
            selectedDrawingModel = "gpt-image-2"
        )
    ),
    val activeDrawingProviderId: String = "draw-default",
    val editingMessageId: String = "",
    val editingPreview: String = "",
    val pendingMcpApproval: McpApprovalRequest? = null
) {
    // Returns the provider whose id equals activeProviderId, or else the first provider in the
    // list. For example, with providers a and b and an activeProviderId of "c", it returns a. It
    // is null only when providers is empty.
    val activeProvider: AiProvider?
        get() = providers.firstOrNull { it.id == activeProviderId } ?: providers.firstOrNull()

    // Follows the same matching and fallback rule as activeProvider, but reads drawingProviders
    // and activeDrawingProviderId. The text choice and the drawing choice are therefore resolved
    // separately.
    val activeDrawingProvider: AiProvider?
        get() = drawingProviders.firstOrNull { it.id == activeDrawingProviderId } ?: drawingProviders.firstOrNull()

    // Passes on only the session list, the current session ID and the vibration flag. The sidebar
    // does not receive messages or provider data.
    fun sidebarState(): SidebarUiState {
        return SidebarUiState(
            sessions = sessions,
            currentSessionId = currentSessionId,
            vibrationEnabled = vibrationEnabled
        )
    }

    // Reads activeProvider once into a local value. Because the getter searches the list on every
    // access, this keeps the provider name and the selected model taken from the same resolved
    // entry.
    fun chatPaneState(): ChatPaneUiState {
        val provider = activeProvider
        // The title is taken from the session whose id equals currentSessionId. It is an empty
        // string when no session matches, for example when currentSessionId is still "". The
        // provider name and model also become empty strings when no provider exists.
        return ChatPaneUiState(
            title = sessions.firstOrNull { it.id == currentSessionId }?.title.orEmpty(),
            messages = messages,
            providerName = provider?.name.orEmpty(),
            selectedModel = provider?.selectedModel.orEmpty(),
            vibrationEnabled = vibrationEnabled,
            themeMode = themeMode,
            isImmersiveMode = isImmersiveMode,
            isSending = isSending,
            pendingAttachments = pendingAttachments,
            agentEvents = agentEvents,
            workModeEnabled = workModeEnabled,
            projectFolderPath = projectFolderPath,
            input = input,
            projectFolderUri = projectFolderUri,
            deepThinkingEnabled = deepThinkingEnabled,
            thinkingLevel = thinkingLevel,
            webSearchEnabled = webSearchEnabled,
            webSearchProvider = webSearchProvider,
            inputBlurEnabled = inputBlurEnabled,
            inputBlurRadius = inputBlurRadius,
            hideAgentHint = hideAgentHint,
            error = error,
            editingMessageId = editingMessageId,
            editingPreview = editingPreview
        )
    }
}
