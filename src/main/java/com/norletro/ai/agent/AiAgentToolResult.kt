/*
 * Holds one tool run's outcome: call id, name, title, content text and a success flag.
 */
package com.norletro.ai.agent

data class AiAgentToolResult(
    val callId: String,
    val name: String,
    val title: String,
    val content: String,
    val success: Boolean
)
