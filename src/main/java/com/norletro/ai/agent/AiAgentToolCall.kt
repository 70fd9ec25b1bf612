/*
 * Holds one requested tool invocation as an id, tool name and raw argument text.
 */
package com.norletro.ai.agent

data class AiAgentToolCall(
    val id: String,
    val name: String,
    val arguments: String
)
