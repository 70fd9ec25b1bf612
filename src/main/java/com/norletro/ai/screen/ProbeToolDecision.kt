/*
 * Builds a fresh client and sends the conversation, with the view model's tool-decision probe
 * prompt appended last, as one chat request, returning the reply text.
 */
package com.norletro.ai.screen

import com.norletro.ai.model.ChatMessage
import com.norletro.ai.network.ApiClient
import com.norletro.ai.network.ApiConfig

internal suspend fun probeToolDecision(
    config: ApiConfig,
    viewModel: AiChatViewModel,
    conversationMessages: List<ChatMessage>,
    requestState: AiChatUiState,
): String {
    val client = ApiClient(config)
    val toolProbeMessage = viewModel.toolDecisionProbePrompt()
    // The round limit is the active provider's maxContextRounds, or 10 when no provider is active.
    val apiMessages = viewModel.buildApiMessages(conversationMessages + toolProbeMessage, requestState.activeProvider?.maxContextRounds ?: 10)
    return client.chat(apiMessages)
}
