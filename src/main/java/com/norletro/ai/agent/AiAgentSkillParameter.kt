/*
 * Describes one named, typed skill input with a required flag and an optional default value.
 */
package com.norletro.ai.agent

data class AiAgentSkillParameter(
    val name: String,
    val type: String,
    val required: Boolean,
    val description: String,
    val defaultValue: String = ""
)
