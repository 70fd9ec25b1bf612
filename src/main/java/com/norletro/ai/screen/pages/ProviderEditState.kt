/*
 * Mirrors five editable fields of an AiProvider: from() reads them in, and toProviderConfig()
 * builds an AiProvider back.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.model.AiProvider

internal data class ProviderEditState(
    val id: String,
    val name: String,
    val baseUrl: String,
    val apiKey: String,
    val systemPrompt: String
) {
    /**
     * Only these five fields are passed, so any other AiProvider parameters take their constructor
     * defaults.
     */
    fun toProviderConfig() = AiProvider(
        id = id,
        name = name,
        baseUrl = baseUrl,
        apiKey = apiKey,
        systemPrompt = systemPrompt
    )

    companion object {
        fun from(provider: AiProvider) = ProviderEditState(
            id = provider.id,
            name = provider.name,
            baseUrl = provider.baseUrl,
            apiKey = provider.apiKey,
            systemPrompt = provider.systemPrompt
        )
    }
}
