/*
 * Checks how ApiClient builds requests and parses responses against a MockWebServer. It covers
 * streamed and whole chat replies, tool calls, error bodies, base URL handling and image
 * generation. Every client comes from an AiProvider converted by toApiConfig, where selectedModel
 * serves chat and model serves images. Responses are queued before each call so takeRequest can
 * inspect what was sent, and streamed bodies are SSE frames built by sse.
 */
package com.norletro.ai.network

import com.norletro.ai.data.ChatMessage
import com.norletro.ai.model.AiProvider
import com.norletro.ai.screen.requestCompletion
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * The default base is the server's /v1 with reasoning off. selectedModel feeds chat requests
     * and model feeds image requests, as the body checks confirm.
     */
    private fun client(base: String = server.url("/v1").toString(), reasoning: Boolean = false) = ApiClient(
        AiProvider(baseUrl = base, apiKey = "sk-test", selectedModel = "chat-model", model = "image-model")
            .toApiConfig().copy(reasoningEnabled = reasoning)
    )

    /**
     * Frames each chunk as an SSE data event and ends with the [DONE] marker that stops reading.
     */
    private fun sse(vararg chunks: String) = MockResponse().setHeader("Content-Type", "text/event-stream")
        .setBody(chunks.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n")

    /**
     * Builds a plain JSON response for the non-streaming paths.
     */
    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Test
    fun streamedReplyKeepsReasoningAndParagraphBreaks() {
        server.enqueue(sse(
            """{"choices":[{"delta":{"reasoning_content":"plan"}}]}""",
            """{"choices":[{"delta":{"content":"Hello."}}]}""",
            """{"choices":[{"delta":{"content":"\n\n"}}]}""",
            """{"choices":[{"delta":{"content":"Next."}}]}""",
        ))
        val deltas = mutableListOf<String>()
        // The callback receives each piece as it arrives, and the pieces add up to the returned
        // reply.
        val reply = client(reasoning = true).chatStream(listOf(ChatMessage("user", "hi"))) { deltas += it }

        // With reasoning on, reasoning_content is wrapped in think tags ahead of the content. The
        // blank-line delta survives untrimmed.
        assertEquals("<think>plan</think>Hello.\n\nNext.", reply)
        assertEquals(reply, deltas.joinToString(""))
        val request = server.takeRequest()
        assertEquals("Bearer sk-test", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        // The streamed call asks for streaming and names the chat model, not the image model.
        assertEquals(true, body.getBoolean("stream"))
        assertEquals("chat-model", body.getString("model"))
    }

    @Test
    fun nonStreamReplyIsReadWhole() {
        server.enqueue(json("""{"choices":[{"message":{"role":"assistant","content":"Plain answer"}}]}"""))
        assertEquals("Plain answer", client().chat(listOf(ChatMessage("user", "hi"))))
    }

    @Test
    fun toolCallsFromAPlainReplyAndFromAStream() = runBlocking {
        // A reply with null content and a tool_calls list is handled here.
        server.enqueue(json("""{"choices":[{"message":{"content":null,"tool_calls":[{"id":"call_7","type":"function","function":{"name":"lookup","arguments":"{\"q\":\"x\"}"}}]}}]}"""))
        val definitions = listOf(OpenAiToolDefinition("lookup", "Looks up", """{"type":"object"}"""))
        val completion = requestCompletion(client(), listOf(OpenAiConversationMessage("user", "find x")), definitions)
        // Null content becomes empty text, and the call's arguments string is kept verbatim.
        assertEquals(OpenAiChatCompletion("", listOf(OpenAiToolCall("call_7", "lookup", """{"q":"x"}"""))), completion)
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("lookup", body.getJSONArray("tools").getJSONObject(0).getJSONObject("function").getString("name"))
        // Sending tool definitions also sends tool_choice auto.
        assertEquals("auto", body.getString("tool_choice"))

        // A streamed tool call arrives in index-0 fragments: the id and name first, then arguments
        // split across chunks.
        server.enqueue(sse(
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"call_1","function":{"name":"get_weather","arguments":""}}]}}]}""",
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"function":{"arguments":"{\"city\":"}}]}}]}""",
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"function":{"arguments":"\"Paris\"}"}}]}}]}""",
        ))
        // chat joins the fragments and renders the call as an agent_tool tag holding the arguments
        // as parsed JSON.
        assertEquals(
            """<agent_tool>{"name":"get_weather","arguments":{"city":"Paris"}}</agent_tool>""",
            client().chat(listOf(ChatMessage("user", "weather?")))
        )
    }

    @Test
    fun errorBodyBecomesTheMessage() {
        // On a non-2xx reply, error.message from the JSON body is placed after the status code,
        // and the failure is thrown as IOException.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":{"message":"Invalid API key","type":"auth"}}"""))
        val error = assertThrows(IOException::class.java) { client().chat(listOf(ChatMessage("user", "hi"))) }
        assertEquals("接口请求失败 401：Invalid API key", error.message)
    }

    @Test
    fun endpointsFromBaseUrlsWithAndWithoutV1() {
        val root = server.url("/").toString()
        // A base with /v1, with /v1/, the bare root and the root without its slash must all
        // resolve to the same /v1 paths.
        listOf(server.url("/v1").toString(), server.url("/v1/").toString(), root, root.trimEnd('/')).forEach { base ->
            server.enqueue(json("""{"choices":[{"message":{"content":"ok"}}]}"""))
            server.enqueue(json("""{"data":[{"b64_json":"AQID"}]}"""))
            client(base).chat(listOf(ChatMessage("user", "hi")))
            client(base).generateImage("cat")
            // The base URL is the assertion message, so a failure names the variant.
            assertEquals(base, "/v1/chat/completions", server.takeRequest().path)
            assertEquals(base, "/v1/images/generations", server.takeRequest().path)
        }
    }

    @Test
    fun imageFromBase64AndFromUrl() {
        server.enqueue(json("""{"data":[{"b64_json":"AQID"}]}"""))
        val inline = client().generateImage("a red square")
        // The b64_json payload is decoded into the returned bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), inline.bytes)
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("image-model", body.getString("model"))
        assertEquals("a red square", body.getString("prompt"))

        val imageUrl = server.url("/files/out.png").toString()
        // A url result makes the client download the image with a second request.
        server.enqueue(json("""{"data":[{"url":"$imageUrl"}]}"""))
        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(9, 8, 7))))
        val linked = client().generateImage("a blue square")
        // The link itself comes back as the message, and the downloaded bytes as the image.
        assertEquals(imageUrl, linked.message)
        assertArrayEquals(byteArrayOf(9, 8, 7), linked.bytes)
        // Skips the generation request to reach the download.
        server.takeRequest()
        // A download from the API's own host carries the key.
        assertEquals("Bearer sk-test", server.takeRequest().getHeader("Authorization"))

        // A link to another host (the same server under another name) gets no keys.
        val otherHost = imageUrl.replace("//${server.hostName}:", if (server.hostName == "127.0.0.1") "//localhost:" else "//127.0.0.1:")
        server.enqueue(json("""{"data":[{"url":"$otherHost"}]}"""))
        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(6))))
        assertArrayEquals(byteArrayOf(6), client().generateImage("a green square").bytes)
        server.takeRequest()
        // The download from the other host is sent with no Authorization header.
        assertEquals(null, server.takeRequest().getHeader("Authorization"))
    }
}
