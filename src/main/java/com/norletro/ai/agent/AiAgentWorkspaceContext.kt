/*
 * Bundles the built system prompt with the events produced alongside it.
 */
package com.norletro.ai.agent

data class AiAgentWorkspaceContext(
    val systemPrompt: String,
    val events: List<AiAgentEvent>
)
