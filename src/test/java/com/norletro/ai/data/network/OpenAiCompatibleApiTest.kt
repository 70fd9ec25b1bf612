/*
 * Checks that OpenAiCompatibleApi.listModels returns a Result rather than throwing. On success the
 * Result holds a cleaned, sorted model list, and on failure a readable message. Each case points
 * an AiProvider at a MockWebServer or leaves the key blank, then inspects the Result and the
 * request sent.
 */
package com.norletro.ai.data.network

import com.norletro.ai.model.AiModel
import com.norletro.ai.model.AiProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenAiCompatibleApiTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun modelListIsCleanedAndSorted() = runBlocking {
        // The models/ prefix is dropped and owned_by kept, the name-only b duplicates it and the
        // entry with owner lab is kept, the empty id is discarded, and a sorts first.
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"models/b","owned_by":"lab"},{"id":"a"},{"name":"b"},{"id":""}]}"""))
        val models = OpenAiCompatibleApi().listModels(AiProvider(baseUrl = server.url("/v1/").toString(), apiKey = "sk-test")).getOrThrow()
        assertEquals(listOf(AiModel("a"), AiModel("b", "lab")), models)
        val request = server.takeRequest()
        // A base ending in /v1/ gets models appended, and the key travels as a Bearer header.
        assertEquals("/v1/models", request.path)
        assertEquals("Bearer sk-test", request.getHeader("Authorization"))
    }

    @Test
    fun failuresComeBackAsMessages() = runBlocking {
        val messages = OpenAiErrorMessages(apiKeyRequired = "Enter an API key")
        // A blank key fails before any request, using the message text supplied by the caller.
        val noKey = OpenAiCompatibleApi().listModels(AiProvider(baseUrl = "https://api.example/v1", apiKey = ""), messages)
        assertEquals("Enter an API key", noKey.exceptionOrNull()?.message)

        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"forbidden"}"""))
        val refused = OpenAiCompatibleApi().listModels(AiProvider(baseUrl = server.url("/v1").toString(), apiKey = "sk-test"))
        // A non-2xx reply is reported as HTTP, the status code and the raw body.
        assertEquals("""HTTP 403: {"error":"forbidden"}""", refused.exceptionOrNull()?.message)
    }
}
