/*
 * Describes a skill: its declared parameters, the ordered tool steps that runAgentSkill executes,
 * and descriptive metadata.
 */
package com.norletro.ai.agent

data class AiAgentSkill(
    val id: String,
    val name: String,
    val description: String,
    val category: String,
    val estimatedStepsSaved: Int,
    val parameters: List<AiAgentSkillParameter>,
    val examples: List<String>,
    val steps: List<AiAgentSkillStep>,
    val fallbackGoal: String
)
