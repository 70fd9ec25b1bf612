/*
 * Describes one skill step: a tool name, string parameters, description and optional flag.
 */
package com.norletro.ai.agent

data class AiAgentSkillStep(
    val toolName: String,
    val params: Map<String, String> = emptyMap(),
    val description: String = "",
    val optional: Boolean = false
)
