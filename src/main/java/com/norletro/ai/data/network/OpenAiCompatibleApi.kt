/*
 * Fetches the list of models that an AI provider exposes and returns it as a Result. listModels
 * chooses a key and requires one unless the base URL looks local. It then derives the models
 * endpoint from the base URL and runs a blocking GET on the IO dispatcher. parseModels turns the
 * JSON body into AiModel entries, deduplicated and sorted by id. Any exception, such as a failed
 * require, an HTTP error or bad JSON, is returned as a failure through runCatching.
 */
package com.norletro.ai.data.network

import com.norletro.ai.model.AiModel
import com.norletro.ai.model.AiProvider
import com.norletro.ai.network.NetworkClients
import java.io.IOException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class OpenAiCompatibleApi {
    suspend fun listModels(
        config: AiProvider,
        errorMessages: OpenAiErrorMessages = OpenAiErrorMessages(),
    ): Result<List<AiModel>> = runCatching {
        withContext(Dispatchers.IO) {
            // The first non-blank value among apiKey, customKey and accessKey is used; if all
            // three are blank, the result is blank.
            val apiKey = config.apiKey.ifBlank { config.customKey.ifBlank { config.accessKey } }
            val allowKeyless = isLocalOrKeyless(config.baseUrl)
            // A blank key with a non-local URL throws IllegalArgumentException carrying the
            // configured message.
            require(apiKey.isNotBlank() || allowKeyless) { errorMessages.apiKeyRequired }
            val endpoint = resolveModelsEndpoint(config.baseUrl)
            val request = Request.Builder()
                .url(endpoint)
                .get()
                .header("Accept", "application/json")
                .header("Accept-Charset", "utf-8")
                .apply {
                    // Keyless requests to local servers are sent with no Authorization header at
                    // all.
                    if (apiKey.isNotBlank()) header("Authorization", "Bearer $apiKey")
                }.build()
            NetworkClients.client(60).newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Only the first 160 characters of the error body go into the exception message.
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}: ${body.take(160)}")
                parseModels(body)
            }
        }
    }

    private fun parseModels(body: String): List<AiModel> {
        val root = JSONObject(body)
        // A body that is not a JSON object makes JSONObject throw; an object with neither array
        // yields an empty list.
        val data = root.optJSONArray("data") ?: root.optJSONArray("models") ?: JSONArray()
        return buildList {
            for (i in 0 until data.length()) {
                // optString returns an empty string for missing keys, so an item lacking id, name
                // and model is skipped.
                val item = data.optJSONObject(i) ?: continue
                val id = listOf("id", "name", "model").firstNotNullOfOrNull { key -> item.optString(key).takeIf { it.isNotBlank() } }
                    ?: continue
                val ownedBy = listOf("owned_by", "ownedBy", "publisher", "family")
                    .firstNotNullOfOrNull { key -> item.optString(key).takeIf { it.isNotBlank() } }
                    .orEmpty()
                // For example, "models/abc" becomes "abc".
                add(AiModel(id = id.removePrefix("models/"), ownedBy = ownedBy))
            }
        }.distinctBy { it.id }.sortedBy { it.id }
    }

    // Local servers such as Ollama may be used without an API key.
    private fun isLocalOrKeyless(baseUrl: String): Boolean {
        // This is a case-insensitive substring test anywhere in the URL, not a host comparison.
        return listOf("localhost", "127.0.0.1", "0.0.0.0", ":11434", "ollama").any { baseUrl.contains(it, ignoreCase = true) }
    }

    private fun resolveModelsEndpoint(baseUrl: String): String {
        val clean = baseUrl.trim().substringBefore('?').trimEnd('/')
        return when {
            clean.endsWith("/models", ignoreCase = true) -> clean
            clean.endsWith("/api/tags", ignoreCase = true) -> clean
            // If "/v1beta" is absent, substringBefore keeps the whole string, so "/v1beta/models"
            // is appended to it.
            clean.contains("generativelanguage.googleapis.com", ignoreCase = true) -> clean.substringBefore("/v1beta") + "/v1beta/models"
            clean.endsWith("/chat/completions", ignoreCase = true) -> clean.removeSuffixIgnoreCase("/chat/completions") + "/models"
            clean.endsWith("/responses", ignoreCase = true) -> clean.removeSuffixIgnoreCase("/responses") + "/models"
            // Only "/messages" is removed, so the "/v1" segment stays in front of "/models".
            clean.endsWith("/v1/messages", ignoreCase = true) -> clean.removeSuffixIgnoreCase("/messages") + "/models"
            clean.endsWith("/v1", ignoreCase = true) -> "$clean/models"
            clean.endsWith("/api/chat", ignoreCase = true) -> clean.removeSuffixIgnoreCase("/api/chat") + "/api/tags"
            clean.contains(":11434") || clean.contains("ollama", ignoreCase = true) -> "$clean/api/tags"
            else -> "$clean/v1/models"
        }
    }
}

/**
 * Unlike the standard removeSuffix, this matches the suffix without regard to letter case.
 */
private fun String.removeSuffixIgnoreCase(suffix: String): String =
    if (endsWith(suffix, ignoreCase = true)) substring(0, length - suffix.length) else this
