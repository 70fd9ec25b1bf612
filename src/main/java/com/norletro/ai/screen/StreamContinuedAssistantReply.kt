/*
 * Streams a continued assistant reply with a new client, appending each delta to the message with
 * loadingId under the request's deep-thinking and work-mode flags, then returns the stream's
 * result.
 */
package com.norletro.ai.screen

import com.norletro.ai.data.ChatMessage
import com.norletro.ai.network.ApiClient
import com.norletro.ai.network.ApiConfig

internal suspend fun streamContinuedAssistantReply(
    config: ApiConfig,
    history: List<ChatMessage>,
    viewModel: AiChatViewModel,
    loadingId: String,
    requestState: AiChatUiState,
): String {
    val client = ApiClient(config)
    return client.chatStream(history) { delta ->
        viewModel.appendGeneratedContent(loadingId, delta, requestState.deepThinkingEnabled, requestState.workModeEnabled)
    }
}
