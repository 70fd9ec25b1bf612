package com.norletro.ai.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A missing id gets a fresh UUID; model copies selectedModel only at construction, so copy() won't
 * resync it.
 */
@Serializable
data class AiProvider(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "OpenAI",
    val baseUrl: String = "https://api.openai.com/v1",
    val apiKey: String = "",
    val selectedModel: String = "gpt-4o-mini",
    val systemPrompt: String = "",
    val temperature: Double = 0.7,
    val maxTokens: Int = 1000000,
    val maxContextRounds: Int = 10,
    val accessKey: String = "",
    val secretKey: String = "",
    val customKey: String = "",
    val model: String = selectedModel
)
