/*
 * Describes a tool offered to the model, with parameters as JSON text.
 */
package com.norletro.ai.network

data class OpenAiToolDefinition(
    val name: String,
    val description: String,
    val parametersJson: String
)
