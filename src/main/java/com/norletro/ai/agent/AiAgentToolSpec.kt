/*
 * Declares a tool by name, title and description, with its parameters as a JSON object.
 */
package com.norletro.ai.agent

import kotlinx.serialization.json.JsonObject

data class AiAgentToolSpec(
    val name: String,
    val title: String,
    val description: String,
    val parameters: JsonObject
)
