/*
 * Runs one image request for a provider on the IO dispatcher and writes the outcome into states
 * the caller owns. On success it stores the image bytes and a status message; on failure it clears
 * the bytes and stores an error message. The loading flag is cleared whichever way the call ends.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletro.ai.R
import com.norletro.ai.model.AiProvider
import com.norletro.ai.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchGeneratedImage(
    provider: AiProvider,
    prompt: String,
    drawingBytes: MutableState<ByteArray?>,
    errorPrefix: String,
    context: Context,
    drawingMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            ApiClient(provider.toApiConfig()).generateImage(prompt)
        }
    }
    result.onSuccess { payload ->
        drawingBytes.value = payload.bytes
        // A blank message from the provider is replaced by the localized drawing_generated text.
        drawingMessage.value =
            payload.message.ifBlank { context.getString(R.string.drawing_generated) }
        isLoading.value = false
    }
    result.onFailure { error ->
        drawingBytes.value = null
        // ifBlank binds to the message alone, so the prefix is always kept. A null or blank
        // message gives errorPrefix plus the request_failed text; otherwise the result is
        // errorPrefix plus the message.
        drawingMessage.value =
            errorPrefix + error.message.orEmpty()
                .ifBlank { context.getString(R.string.request_failed) }
        isLoading.value = false
    }
}
