/*
 * One tool call: its id, tool name and raw argument string.
 */
package com.norletro.ai.network

data class OpenAiToolCall(
    val id: String,
    val name: String,
    val arguments: String
)
