/*
 * Holds, as one immutable value, everything the chat pane shows and the settings it reads:
 * messages, composer input and attachments, agent events, model and web-search options, theme and
 * switch styling, and error and edit state. As a data class, a changed state is made with copy,
 * which keeps every field that is not named.
 */
package com.norletro.ai.screen

import com.norletro.ai.agent.AiAgentEvent
import com.norletro.ai.model.ChatAttachment
import com.norletro.ai.model.ChatMessage

/**
 * Every parameter has a default, so ChatPaneUiState() builds a starting state with no messages,
 * input or attachments, and with the scale and alpha fields at 1f. The generated equals compares
 * all fields, so two states with the same values count as equal.
 */
data class ChatPaneUiState(
    val title: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val providerName: String = "",
    val selectedModel: String = "",
    val vibrationEnabled: Boolean = false,
    val themeMode: String = "system",
    val isImmersiveMode: Boolean = false,
    val isSending: Boolean = false,
    val pendingAttachments: List<ChatAttachment> = emptyList(),
    val agentEvents: List<AiAgentEvent> = emptyList(),
    val workModeEnabled: Boolean = false,
    val projectFolderPath: String = "",
    val input: String = "",
    val projectFolderUri: String = "",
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
    val inputBlurEnabled: Boolean = false,
    val inputBlurRadius: Float = 0f,
    val hideAgentHint: Boolean = false,
    val error: String = "",
    val editingMessageId: String = "",
    val editingPreview: String = ""
)
