/*
 * Requests one chat completion for the conversation with the given tool definitions offered,
 * reusing the caller's client instead of creating one.
 */
package com.norletro.ai.screen

import com.norletro.ai.network.ApiClient
import com.norletro.ai.network.OpenAiChatCompletion
import com.norletro.ai.network.OpenAiConversationMessage
import com.norletro.ai.network.OpenAiToolDefinition

internal suspend fun requestCompletion(
    client: ApiClient,
    conversation: List<OpenAiConversationMessage>,
    definitions: List<OpenAiToolDefinition>,
): OpenAiChatCompletion {
    return client.chatWithTools(conversation, definitions)
}
