package com.norletro.ai.model

import com.norletro.ai.auth.NorleTroDefaults
import com.norletro.ai.network.ApiConfig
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
    val model: String = selectedModel,
    val selectedDrawingModel: String = ""
) {
    /**
     * The request settings for this provider, for chat and for drawing alike. The built-in "default"
     * and "draw-default" entries use their normalized built-in model. Otherwise chat uses
     * selectedModel (the model selector's pick) and drawing uses model (the drawing editor's
     * field), each falling back to the other. The key is apiKey, then customKey, then accessKey.
     */
    fun toApiConfig(): ApiConfig {
        val chosen = selectedModel.ifBlank { model }
        val chatModel = if (id == "default") NorleTroDefaults.normalizeTextModel(chosen) else chosen
        val imageModel = if (id == "draw-default") NorleTroDefaults.normalizeDrawingModel(chosen) else model.ifBlank { selectedModel }
        val prompt = systemPrompt.trim().ifBlank { ApiConfig.DEFAULT_SYSTEM_PROMPT }
        return ApiConfig(baseUrl, "", apiKey.ifBlank { customKey.ifBlank { accessKey } }, accessKey, secretKey, chatModel, imageModel, prompt, temperature, maxTokens, 120, 30000, 80, false)
    }
}
