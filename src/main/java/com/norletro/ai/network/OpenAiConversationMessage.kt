/*
 * One conversation message; fields beyond role default to empty values.
 */
package com.norletro.ai.network

data class OpenAiConversationMessage(
    val role: String,
    val content: String = "",
    val toolCalls: List<OpenAiToolCall> = emptyList(),
    val toolCallId: String = "",
    val name: String = ""
)
