/*
 * Holds the editable fields of a drawing provider, built from an AiProvider by from(), which also
 * fills the access key.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.model.AiProvider

internal data class DrawingProviderEditState(
    val id: String,
    val name: String,
    val baseUrl: String,
    val accessKey: String,
    val secretKey: String,
    val customKey: String,
    val model: String
) {
    companion object {
        /**
         * A blank or whitespace-only accessKey is replaced by apiKey; every other field is copied
         * as is.
         */
        fun from(provider: AiProvider) = DrawingProviderEditState(
            id = provider.id,
            name = provider.name,
            baseUrl = provider.baseUrl,
            accessKey = provider.accessKey.ifBlank { provider.apiKey },
            secretKey = provider.secretKey,
            customKey = provider.customKey,
            model = provider.model
        )
    }
}
