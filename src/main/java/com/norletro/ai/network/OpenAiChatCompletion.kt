/*
 * Carries a completion's reply text and any requested tool calls.
 */
package com.norletro.ai.network

data class OpenAiChatCompletion(
    val content: String,
    val toolCalls: List<OpenAiToolCall>
)
