/*
 * Sends chat, tool-calling and image-generation requests to an OpenAI-style HTTP API through a
 * blocking OkHttp call, and turns the many reply shapes it may get back into text. The chat paths
 * build one JSON payload: model, temperature, an optional max_tokens, a thinking flag, the system
 * prompt and a bounded history. They post it, then either read a server-sent-event stream chunk by
 * chunk or parse a single JSON body. Reasoning text is wrapped in <think> tags only when
 * config.reasoningEnabled is set. Tool calls found in streamed or plain replies are rendered as
 * <agent_tool>{name, arguments}</agent_tool> directives inside the returned text, while
 * chatWithTools returns them as structured OpenAiToolCall values instead. The only shared state is
 * the config and the HTTP client; each stream gets its own tool-call accumulator.
 */
package com.norletro.ai.network

import android.util.Base64
import com.norletro.ai.data.ChatMessage
import com.norletro.ai.data.ImagePayload
import java.io.IOException
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val config: ApiConfig) {
    private val client: OkHttpClient = NetworkClients.client(config.timeoutSeconds)

    /**
     * Uses the streaming path with a callback that does nothing, so the result is the full
     * concatenated reply, including any <think> and <agent_tool> segments.
     */
    fun chat(messages: List<ChatMessage>): String {
        return chatStream(messages) {}
    }

    /**
     * Blocks until the whole reply is read; onDelta runs on the calling thread once per non-empty
     * piece, in arrival order, and the returned string equals all those pieces joined.
     */
    fun chatStream(messages: List<ChatMessage>, onDelta: (String) -> Unit): String {
        if (config.baseUrl.isBlank()) throw IOException("接口地址为空")
        val payload = buildChatPayload(messages, stream = true).toString()
        return postJsonStream(config.chatEndpoint, payload, onDelta)
    }

    /**
     * Asks for a single 1024x1024 image. An inline base64 result wins over a URL; a URL is
     * downloaded into bytes. Any other JSON reply comes back as raw response text with null bytes,
     * while a non-JSON reply makes parseJsonObject throw.
     */
    fun generateImage(prompt: String): ImagePayload {
        if (config.baseUrl.isBlank() && config.imageUrl.isBlank()) throw IOException("绘画接口地址为空")
        val payload = JSONObject()
            .put("model", config.imageModel)
            .put("prompt", prompt)
            .put("size", "1024x1024")
            .put("n", 1)
        // imageEndpoint is resolved by the config; the guard above only requires that baseUrl or
        // imageUrl is non-blank.
        val url = config.imageEndpoint
        val response = postJson(url, payload.toString())
        val data = parseJsonObject(response, "绘画接口").optJSONArray("data")
        if (data != null && data.length() > 0) {
            val item = data.optJSONObject(0)
            val b64 = item?.optString("b64_json").orEmpty()
            val imageUrl = item?.optString("url").orEmpty()
            if (b64.isNotBlank()) {
                return ImagePayload(
                    message = "图片已生成，来源为接口返回的 base64 图片。",
                    bytes = Base64.decode(b64, Base64.DEFAULT),
                )
            }
            if (imageUrl.isNotBlank()) {
                return ImagePayload(message = imageUrl, bytes = downloadBytes(imageUrl))
            }
        }
        return ImagePayload(response, null)
    }

    /**
     * Non-streaming variant that returns tool calls as data rather than as inline directives. The
     * history is cut only by message count (the last 80), not by the character budget that the
     * streaming path applies.
     */
    fun chatWithTools(
        messages: List<OpenAiConversationMessage>,
        tools: List<OpenAiToolDefinition>,
    ): OpenAiChatCompletion {
        if (config.baseUrl.isBlank()) throw IOException("接口地址为空")

        val payload = JSONObject()
            .put("model", config.chatModel)
            .put("temperature", config.temperature)
        // Worked case: maxTokens 4096 is sent, while 0, negative values and anything from
        // 1_000_000 up leave max_tokens out, so the server default applies.
        if (config.maxTokens in 1 until UNLIMITED_TOKEN_SENTINEL) {
            payload.put("max_tokens", config.maxTokens)
        }
        payload.put("stream", false)

        applyThinkingPreference(payload)

        val toolArray = JSONArray()
        tools.forEach { tool ->
            val parameters = runCatching { JSONObject(tool.parametersJson) }.getOrElse { JSONObject() }
            toolArray.put(
                JSONObject()
                    .put("type", "function")
                    .put(
                        "function",
                        JSONObject()
                            .put("name", tool.name)
                            .put("description", tool.description)
                            .put("parameters", parameters),
                    ),
            )
        }
        payload.put("tools", toolArray)
        payload.put("tool_choice", "auto")

        val array = JSONArray()
        if (config.systemPrompt.isNotBlank()) {
            array.put(
                JSONObject()
                    .put("role", "system")
                    .put("content", config.systemPrompt),
            )
        }
        messages.takeLast(MAX_CHAT_HISTORY_MESSAGES).forEach { message ->
            val item = JSONObject()
                .put("role", message.role)
            when (message.role) {
                "assistant" -> {
                    // An assistant turn that only issued tool calls carries JSON null as content
                    // rather than an empty string.
                    item.put("content", message.content.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    if (message.toolCalls.isNotEmpty()) {
                        item.put(
                            "tool_calls",
                            JSONArray().apply {
                                message.toolCalls.forEach { toolCall ->
                                    put(
                                        JSONObject()
                                            .put("id", toolCall.id)
                                            .put("type", "function")
                                            .put(
                                                "function",
                                                JSONObject()
                                                    .put("name", toolCall.name)
                                                    .put("arguments", toolCall.arguments),
                                            ),
                                    )
                                }
                            },
                        )
                    }
                }
                "tool" -> {
                    item.put("content", message.content)
                    // The tool result is tied back to the assistant's call through tool_call_id,
                    // so the ids passed in must match those of the earlier assistant tool_calls
                    // entries.
                    item.put("tool_call_id", message.toolCallId)
                    if (message.name.isNotBlank()) {
                        item.put("name", message.name)
                    }
                }
                else -> item.put("content", message.content)
            }
            array.put(item)
        }
        payload.put("messages", array)

        val responseText = postJson(config.chatEndpoint, payload.toString())
        val root = parseJsonObject(responseText, "聊天接口")
        // Only the first choice is read. Some servers put the reply under delta even without
        // streaming, so delta is tried when message is absent.
        val firstChoice = root.optJSONArray("choices")?.optJSONObject(0)
        val message = firstChoice?.let { choice ->
            choice.optJSONObject("message") ?: choice.optJSONObject("delta")
        }
        val content = contentText(message?.opt("content")).orEmpty()
        // When the message holds no usable tool calls, the choice's delta is tried as a second
        // source.
        val toolCalls = extractToolCalls(message).ifEmpty {
            extractToolCalls(firstChoice?.optJSONObject("delta"))
        }
        return OpenAiChatCompletion(content, toolCalls)
    }

    /**
     * Shared by the streaming chat path. Unlike chatWithTools, the history passes through
     * boundedMessages, so blank messages are dropped and long ones are shortened.
     */
    private fun buildChatPayload(messages: List<ChatMessage>, stream: Boolean): JSONObject {
        val payload = JSONObject()
            .put("model", config.chatModel)
            .put("temperature", config.temperature)
        if (config.maxTokens in 1 until UNLIMITED_TOKEN_SENTINEL) {
            payload.put("max_tokens", config.maxTokens)
        }
        payload.put("stream", stream)

        applyThinkingPreference(payload)

        val array = JSONArray()
        if (config.systemPrompt.isNotBlank()) {
            array.put(
                JSONObject()
                    .put("role", "system")
                    .put("content", config.systemPrompt),
            )
        }
        boundedMessages(messages).forEach { message ->
            array.put(
                JSONObject()
                    .put("role", message.role)
                    .put("content", message.content),
            )
        }
        payload.put("messages", array)
        return payload
    }

    private fun applyThinkingPreference(payload: JSONObject) {
        // Matching is by substring on the lower-cased model name, so "Qwen3-32B" and "qwq-plus"
        // both get enable_thinking, while other models never get the field.
        val model = config.chatModel.lowercase(Locale.ROOT)
        if ("qwen3" in model || "qwq" in model) {
            payload.put("enable_thinking", config.reasoningEnabled)
        }
    }

    // Walks from the newest message backwards, compacting each one so the history fits the character budget.
    private fun boundedMessages(messages: List<ChatMessage>): List<ChatMessage> {
        val selected = ArrayDeque<ChatMessage>()
        var remaining = MAX_CHAT_HISTORY_CHARS
        // Worked trace: with 180_000 chars available, a 60_000-char newest message is cut to
        // 50_000, leaving 130_000 for older ones. Once 256 or fewer chars remain, every older
        // message is skipped. addFirst restores chronological order.
        messages.takeLast(MAX_CHAT_HISTORY_MESSAGES).asReversed().forEach { source ->
            if (remaining <= MIN_MESSAGE_CHARS) return@forEach
            val body = source.content.trim()
            if (body.isBlank()) return@forEach
            val limit = minOf(MAX_SINGLE_MESSAGE_CHARS, remaining)
            val compact = compactContent(body, limit)
            remaining -= compact.length
            selected.addFirst(ChatMessage(source.role, compact))
        }
        return selected.toList()
    }

    private fun compactContent(text: String, limit: Int): String {
        // The result is never longer than limit. Text that already fits is returned untouched.
        if (text.length <= limit) return text
        // For small limits there is no room for the marker, so the text is simply cut at the
        // front.
        if (limit <= MIN_MESSAGE_CHARS) return text.take(limit)
        // Two thirds of the budget keeps the start of the text and the rest keeps its end, minus
        // the marker. For limit 300 the head is 200 chars and the tail is 100 chars less the
        // marker's length.
        val head = limit * 2 / 3
        val tail = limit - head - TRUNCATION_MARKER.length
        return text.take(head) + TRUNCATION_MARKER + text.takeLast(tail.coerceAtLeast(0))
    }

    private fun postJsonStream(url: String, body: String, onDelta: (String) -> Unit): String {
        val request = requestBuilder(url)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // execute() blocks the calling thread, and use closes the response even when an exception
        // is thrown.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body ?: throw IOException("接口返回为空")
            if (!response.isSuccessful) {
                val errorText = responseBody.string()
                throw IOException("接口请求失败 ${response.code}：${extractErrorMessage(errorText)}")
            }
            val contentType = response.header("Content-Type").orEmpty().lowercase(Locale.ROOT)
            // A server that ignores stream=true and answers with plain JSON is handled by parsing
            // the whole body and delivering it as one delta.
            if (!contentType.contains("text/event-stream")) {
                val normalText = responseBody.string()
                return parseChatResponse(normalText).also { if (it.isNotBlank()) onDelta(it) }
            }

            val result = StringBuilder()
            val toolAccumulator = StreamToolCallAccumulator()
            responseBody.charStream().buffered().useLines { lines ->
                val dataBlock = StringBuilder()
                // Server-sent-event framing: consecutive data: lines are joined with newlines, and
                // a blank line ends the event and flushes it. Comment lines starting with ":" are
                // ignored, as are other fields such as event: or id:.
                for (line in lines) {
                    if (line.isBlank()) {
                        emitDelta(result, onDelta, processStreamEvent(dataBlock.toString(), toolAccumulator))
                        dataBlock.clear()
                        continue
                    }
                    if (line.startsWith(":")) continue
                    if (line.startsWith("data:")) {
                        if (dataBlock.isNotEmpty()) dataBlock.append('\n')
                        dataBlock.append(line.substringAfter("data:").trimStart())
                    }
                }
                // Flushes a final event that was not followed by a blank line before the stream
                // closed.
                emitDelta(result, onDelta, processStreamEvent(dataBlock.toString(), toolAccumulator))
            }
            // Tool-call fragments are only complete once the stream ends, so their directives are
            // emitted once, after all text.
            emitDelta(result, onDelta, toolAccumulator.toDirectives())
            return result.toString()
        }
    }

    private fun emitDelta(result: StringBuilder, onDelta: (String) -> Unit, delta: String) {
        // Only empty deltas are skipped; a whitespace-only chunk such as "\n\n" is a paragraph break.
        if (delta.isEmpty()) return
        // Appending before the callback keeps the returned text identical to what the callback has
        // received.
        result.append(delta)
        onDelta(delta)
    }

    private fun processStreamEvent(dataBlock: String, toolAccumulator: StreamToolCallAccumulator): String {
        val normalized = dataBlock.trim()
        // Empty events and the [DONE] terminator yield no text.
        if (normalized.isBlank()) return ""
        if (normalized == "[DONE]") return ""

        val output = StringBuilder()
        // Each data line within one event is parsed as its own JSON chunk, so an event that
        // carries several JSON lines contributes all of them.
        normalized.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { line ->
                if (line == "[DONE]") return@forEach
                output.append(parseStreamChunk(line, toolAccumulator))
            }
        return output.toString()
    }

    private fun parseStreamChunk(data: String, toolAccumulator: StreamToolCallAccumulator): String {
        // A data line that is not JSON is passed through verbatim as reply text.
        val root = runCatching { JSONObject(data) }.getOrNull() ?: return data
        val output = StringBuilder()

        // Within each choice, reasoning fields come first, then delta content, message content and
        // finally the legacy text field. Tool-call fragments go to the accumulator rather than
        // into the output.
        root.optJSONArray("choices")?.let { choices ->
            for (index in 0 until choices.length()) {
                val choice = choices.optJSONObject(index) ?: continue
                val delta = choice.optJSONObject("delta")
                val message = choice.optJSONObject("message")
                appendReasoning(output, delta?.opt("reasoning_content"))
                appendReasoning(output, delta?.opt("reasoning"))
                appendReasoning(output, delta?.opt("analysis"))
                appendReasoning(output, delta?.opt("thinking"))
                appendReasoning(output, message?.opt("reasoning_content"))
                appendReasoning(output, message?.opt("reasoning"))
                appendReasoning(output, message?.opt("analysis"))
                appendReasoning(output, choice.opt("reasoning_content"))
                contentText(delta?.opt("content"))?.let { output.append(it) }
                toolAccumulator.appendToolCalls(delta?.opt("tool_calls"))
                toolAccumulator.appendFunctionCall(delta?.opt("function_call"))
                contentText(message?.opt("content"))?.let { output.append(it) }
                toolAccumulator.appendToolCalls(message?.opt("tool_calls"))
                toolAccumulator.appendFunctionCall(message?.opt("function_call"))
                contentText(choice.opt("text"))?.let { output.append(it) }
            }
        }

        toolAccumulator.appendToolCalls(root.opt("tool_calls"))
        toolAccumulator.appendFunctionCall(root.opt("function_call"))
        appendReasoning(output, root.opt("reasoning_content"))
        appendReasoning(output, root.opt("reasoning"))

        // candidates covers replies whose text sits under candidates instead of choices.
        root.optJSONArray("candidates")?.let { candidates ->
            for (index in 0 until candidates.length()) {
                val candidate = candidates.optJSONObject(index) ?: continue
                contentText(candidate.opt("content"))?.let { output.append(it) }
                contentText(candidate.opt("text"))?.let { output.append(it) }
            }
        }

        // output_text and output are used only when nothing else in the chunk produced text.
        if (output.isNotEmpty()) return output.toString()
        contentText(root.opt("output_text"))?.let { return it }
        contentText(root.opt("output"))?.let { return it }
        return ""
    }

    /**
     * Calls without a name are dropped. A missing id gets a random "call_" id, and blank arguments
     * become "{}". A legacy function_call entry is added after any tool_calls entries.
     */
    private fun extractToolCalls(message: JSONObject?): List<OpenAiToolCall> {
        if (message == null) return emptyList()
        val result = mutableListOf<OpenAiToolCall>()
        message.optJSONArray("tool_calls")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val function = item.optJSONObject("function") ?: item
                val name = function.optString("name").trim().ifBlank { item.optString("name").trim() }
                if (name.isBlank()) continue
                val id = item.optString("id").trim().ifBlank { "call_${UUID.randomUUID()}" }
                // Arguments may arrive as a JSON string or as an object; toString keeps either
                // form as text.
                val arguments = (function.opt("arguments") ?: item.opt("arguments"))?.toString().orEmpty()
                    .ifBlank { "{}" }
                result += OpenAiToolCall(
                    id = id,
                    name = name,
                    arguments = arguments,
                )
            }
        }
        message.optJSONObject("function_call")?.let { functionCall ->
            val name = functionCall.optString("name").trim()
            if (name.isNotBlank()) {
                result += OpenAiToolCall(
                    id = "call_${UUID.randomUUID()}",
                    name = name,
                    arguments = functionCall.opt("arguments")?.toString().orEmpty().ifBlank { "{}" },
                )
            }
        }
        return result
    }

    private fun appendReasoning(output: StringBuilder, value: Any?) {
        // Reasoning is discarded entirely, not just hidden, when reasoning output is disabled in
        // the config.
        if (!config.reasoningEnabled) return
        val reasoning = contentText(value).orEmpty()
        if (reasoning.isNotBlank()) {
            output.append(reasoningTag(reasoning))
        }
    }

    /**
     * Returns the text of the first choice that yields anything, trying message, then text, then
     * delta. It falls back to candidates, then output, then a list of common top-level keys, and
     * finally to the raw response string.
     */
    private fun parseChatResponse(response: String): String {
        val root = parseJsonObject(response, "聊天接口")
        root.optJSONArray("choices")?.let { choices ->
            for (index in 0 until choices.length()) {
                val choice = choices.optJSONObject(index) ?: continue
                val message = choice.optJSONObject("message")
                val value = buildString {
                    appendReasoning(this, message?.opt("reasoning_content"))
                    contentText(message?.opt("content"))?.let { append(it) }
                    // In this non-streaming fallback, tool calls become inline <agent_tool>
                    // directives appended after the content.
                    toolArguments(message?.opt("tool_calls"))?.let { append(it) }
                    toolArguments(message?.opt("function_call"))?.let { append(it) }
                }
                if (value.isNotEmpty()) return value
                contentText(choice.opt("text"))?.let { return it }
                val delta = choice.optJSONObject("delta")
                val deltaText = buildString {
                    appendReasoning(this, delta?.opt("reasoning_content"))
                    contentText(delta?.opt("content"))?.let { append(it) }
                    toolArguments(delta?.opt("tool_calls"))?.let { append(it) }
                }
                if (deltaText.isNotEmpty()) return deltaText
            }
        }
        root.optJSONArray("candidates")?.let { candidates ->
            for (index in 0 until candidates.length()) {
                val candidate = candidates.optJSONObject(index) ?: continue
                contentText(candidate.opt("content"))?.let { return it }
                contentText(candidate.opt("text"))?.let { return it }
            }
        }
        contentText(root.opt("output"))?.let { return it }
        val fallbackKeys = listOf("output_text", "content", "message", "data", "result", "response", "answer", "completion")
        fallbackKeys.forEach { key -> contentText(root.opt(key))?.let { return it } }
        return response
    }

    private fun parseJsonObject(response: String, apiName: String): JSONObject {
        // Byte-order marks are removed anywhere in the body, not only at its start, before it is
        // checked.
        val trimmed = response.replace("\uFEFF", "").trim()
        if (trimmed.isBlank()) throw IOException("${apiName}返回为空")
        // A body starting with "<" is treated as an HTML page, which usually means the URL points
        // at a website rather than at the API.
        if (trimmed.startsWith("<", ignoreCase = true)) {
            throw IOException("${apiName}返回的是网页内容，不是 JSON，请检查接口地址")
        }
        return runCatching { JSONObject(trimmed) }
            .getOrElse { error ->
                val preview = trimmed.lineSequence().firstOrNull().orEmpty().take(160)
                throw IOException("${apiName}返回不是合法 JSON：$preview", error)
            }
    }

    /**
     * Recursively extracts displayable text from any JSON value, returning null when there is
     * nothing. Recursion stops past depth 12, so deeply nested or self-similar replies cannot
     * recurse without bound.
     */
    private fun contentText(value: Any?, depth: Int = 0): String? {
        if (depth > MAX_CONTENT_DEPTH || value == null || value == JSONObject.NULL) return null
        return when (value) {
            is String -> sanitizeText(value).takeIf { it.isNotEmpty() }
            is JSONObject -> {
                // Any object that carries a name or tool key is rendered as a tool directive
                // before its text fields are looked at.
                actionPayload(value)?.let { return it }
                val type = value.optString("type")
                // Reasoning-typed parts become <think> text when enabled and are dropped
                // otherwise, so they never leak in as plain content.
                if (isReasoningType(type)) {
                    val thinking = firstContent(value, depth, "text", "content", "delta", "value", "summary")
                    return if (config.reasoningEnabled && thinking.isNotBlank()) reasoningTag(thinking) else null
                }
                // The first key that yields non-blank text wins, in the order listed. Only if none
                // does are tool_calls and function_call tried.
                firstContent(
                    value,
                    depth,
                    "text",
                    "content",
                    "output_text",
                    "message",
                    "value",
                    "delta",
                    "arguments",
                    "parts",
                    "output",
                    "result",
                    "response",
                    "answer",
                    "completion",
                ).ifBlank { null }
                    ?: toolArguments(value.opt("tool_calls"), depth + 1)
                    ?: toolArguments(value.opt("function_call"), depth + 1)
            }
            is JSONArray -> buildList {
                // Array parts are joined with no separator, so a list of text parts reads as one
                // string.
                for (index in 0 until value.length()) {
                    contentText(value.opt(index), depth + 1)?.let { add(it) }
                }
            }.joinToString("").takeIf { it.isNotBlank() }
            else -> value.toString().takeIf { it.isNotBlank() }
        }
    }

    /**
     * Returns an empty string, not null, when no key has text; callers test with isBlank.
     */
    private fun firstContent(value: JSONObject, depth: Int, vararg keys: String): String {
        keys.forEach { key ->
            contentText(value.opt(key), depth + 1)?.let { return it }
        }
        return ""
    }

    /**
     * Renders tool-call JSON as text. An object with both a name and arguments becomes a
     * directive, arguments alone are returned as given, and anything else falls back to
     * contentText.
     */
    private fun toolArguments(value: Any?, depth: Int = 0): String? {
        if (depth > MAX_CONTENT_DEPTH || value == null || value == JSONObject.NULL) return null
        return when (value) {
            is JSONArray -> buildString {
                for (index in 0 until value.length()) {
                    toolArguments(value.opt(index), depth + 1)?.let(::append)
                }
            }.takeIf { it.isNotBlank() }
            is JSONObject -> {
                val function = value.optJSONObject("function")
                val name = function?.optString("name").orEmpty().ifBlank { value.optString("name") }
                val arguments = function?.opt("arguments") ?: value.opt("arguments")
                val argumentsText = arguments?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
                when {
                    // Worked example: name "search" with arguments "{\"q\":\"x\"}" yields
                    // <agent_tool>{"name":"search","arguments":{"q":"x"}}</agent_tool>, because
                    // the argument string is parsed into a nested object.
                    name.isNotBlank() && argumentsText.isNotBlank() -> {
                        "<agent_tool>" + JSONObject().put("name", name).put("arguments", parseArguments(argumentsText)).toString() + "</agent_tool>"
                    }
                    argumentsText.isNotBlank() -> argumentsText
                    else -> contentText(value, depth + 1)
                }
            }
            is String -> value.takeIf { it.isNotBlank() }
            else -> value.toString().takeIf { it.isNotBlank() }
        }
    }

    /**
     * Only text wrapped in matching braces or brackets is tried as JSON. Malformed JSON and all
     * other text are returned trimmed as a string, so a directive is still produced.
     */
    private fun parseArguments(value: String): Any {
        val trimmed = value.trim()
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            return runCatching { JSONObject(trimmed) }.getOrElse { trimmed }
        }
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            return runCatching { JSONArray(trimmed) }.getOrElse { trimmed }
        }
        return trimmed
    }

    private fun actionPayload(value: JSONObject): String? {
        // A tool name may come under name or tool, and its arguments under arguments, input or
        // parameters; with no arguments an empty object is used.
        val name = value.optString("name").ifBlank { value.optString("tool") }
        if (name.isBlank()) return null
        val arguments = value.opt("arguments")
            ?: value.opt("input")
            ?: value.opt("parameters")
            ?: JSONObject()
        return "<agent_tool>" + JSONObject().put("name", name).put("arguments", arguments).toString() + "</agent_tool>"
    }

    private fun isReasoningType(type: String): Boolean {
        return type.equals("reasoning", ignoreCase = true) ||
            type.equals("analysis", ignoreCase = true) ||
            type.equals("thinking", ignoreCase = true)
    }

    private fun reasoningTag(value: String): String = "<think>$value</think>"

    /**
     * Removes NUL characters and byte-order marks, which can appear inside streamed text
     * fragments.
     */
    private fun sanitizeText(value: String): String = value.replace("\u0000", "").replace("\uFEFF", "")

    /**
     * Any non-2xx status is turned into an IOException that carries the extracted error message. A
     * missing body is treated as empty text.
     */
    private fun postJson(url: String, body: String): String {
        val request = requestBuilder(url)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("接口请求失败 ${response.code}：${extractErrorMessage(text)}")
            }
            return text
        }
    }

    private fun downloadBytes(url: String): ByteArray {
        // The keys go only to the image endpoint's own host, never to a storage host the reply names.
        val sameHost = url.toHttpUrlOrNull()?.host == config.imageEndpoint.toHttpUrlOrNull()?.host
        // For a foreign host the request is built without any auth headers.
        val request = (if (sameHost) requestBuilder(url) else Request.Builder().url(url)).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("图片下载失败 ${response.code}")
            return response.body?.bytes() ?: throw IOException("图片返回为空")
        }
    }

    /**
     * Throws on a blank URL. Each credential header is added only when its config value is
     * non-blank, so several auth schemes can be sent together.
     */
    private fun requestBuilder(url: String): Request.Builder {
        if (url.isBlank()) throw IOException("接口地址为空")
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json, text/event-stream")
        if (config.apiKey.isNotBlank()) {
            builder.header("Authorization", "Bearer ${config.apiKey}")
        }
        if (config.accessKey.isNotBlank()) {
            builder.header("X-Access-Key", config.accessKey)
        }
        if (config.secretKey.isNotBlank()) {
            builder.header("X-Secret-Key", config.secretKey)
        }
        return builder
    }

    /**
     * Prefers a nested error value, then a top-level message, and otherwise uses the raw body.
     * Each is capped at 1000 chars, and a blank body becomes a fixed unknown-error text.
     */
    private fun extractErrorMessage(value: String): String {
        val text = value.trim()
        if (text.isBlank()) return "未知错误"
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (json != null) {
            val nested = contentText(json.opt("error"))
            if (!nested.isNullOrBlank()) return nested.take(1000)
            val message = contentText(json.opt("message"))
            if (!message.isNullOrBlank()) return message.take(1000)
        }
        return text.take(1000)
    }

    /**
     * Collects tool-call fragments that arrive spread across stream chunks, keyed by their index.
     * The linked map keeps the order in which each index first appeared, which is the order
     * toDirectives emits them.
     */
    private inner class StreamToolCallAccumulator {
        private val calls = linkedMapOf<Int, StreamToolCallPart>()

        fun appendToolCalls(value: Any?) {
            if (value == null || value == JSONObject.NULL) return
            when (value) {
                is JSONArray -> {
                    for (index in 0 until value.length()) {
                        appendToolCallObject(value.optJSONObject(index), index)
                    }
                }
                is JSONObject -> appendToolCallObject(value, value.optInt("index", calls.size))
            }
        }

        fun appendFunctionCall(value: Any?) {
            if (value == null || value == JSONObject.NULL) return
            val obj = value as? JSONObject ?: return
            // Legacy function_call fragments always merge into slot 0.
            val part = calls.getOrPut(0) { StreamToolCallPart() }
            appendPart(part, obj, obj)
        }

        /**
         * Parts that never received a name are skipped. Worked example: fragments "{\"a\"" and
         * ":1}" join into {"a":1}, which is parsed before being embedded in the directive.
         */
        fun toDirectives(): String {
            if (calls.isEmpty()) return ""
            return calls.values.joinToString(separator = "") { part ->
                val name = part.name.trim()
                if (name.isBlank()) return@joinToString ""
                val arguments = part.arguments.toString().ifBlank { "{}" }
                "<agent_tool>" + JSONObject().put("name", name).put("arguments", parseArguments(arguments)).toString() + "</agent_tool>"
            }
        }

        private fun appendToolCallObject(obj: JSONObject?, fallbackIndex: Int) {
            if (obj == null) return
            // An explicit index on a fragment takes precedence over its position in the array, so
            // fragments of one call that arrive in different chunks land in the same part.
            val index = if (obj.has("index")) obj.optInt("index") else fallbackIndex
            val part = calls.getOrPut(index) { StreamToolCallPart() }
            obj.optString("id").takeIf(String::isNotBlank)?.let { part.id = it.trim() }
            val function = obj.optJSONObject("function") ?: obj
            appendPart(part, function, obj)
        }

        // Streamed names may arrive whole or in fragments, so merge them without duplicating.
        private fun appendPart(part: StreamToolCallPart, function: JSONObject, source: JSONObject) {
            val nameFromFunction = function.optString("name").trim()
            val nameFromSource = source.optString("name").trim()
            val name = nameFromFunction.ifBlank { nameFromSource }
            if (name.isNotBlank()) {
                // Worked cases: a stored "get_" with an incoming "get_weather" becomes
                // "get_weather", a stored "get_" with an incoming "weather" becomes "get_weather",
                // and an identical name leaves the stored one unchanged.
                part.name = when {
                    part.name.isBlank() -> name
                    part.name == name -> part.name
                    name.startsWith(part.name) -> name
                    else -> part.name + name
                }
            }
            val argumentValue = function.opt("arguments") ?: source.opt("arguments")
            val arguments = argumentValue
                ?.takeIf { it != JSONObject.NULL }
                ?.toString()
                .orEmpty()
            // Argument fragments are appended verbatim, with no separator, because together they
            // form one JSON text.
            if (arguments.isNotEmpty()) {
                part.arguments.append(arguments)
            }
        }
    }

    /**
     * A mutable part filled in by the accumulator. arguments grows in place as fragments arrive.
     */
    private data class StreamToolCallPart(
        var id: String = "",
        var name: String = "",
        val arguments: StringBuilder = StringBuilder(),
    )

    companion object {
        /**
         * Caps how many of the newest messages are sent at all, before any character budget is
         * applied.
         */
        private const val MAX_CHAT_HISTORY_MESSAGES = 80
        /**
         * Total character budget that boundedMessages shares across the kept history.
         */
        private const val MAX_CHAT_HISTORY_CHARS = 180_000
        /**
         * Upper bound for any single message after compaction.
         */
        private const val MAX_SINGLE_MESSAGE_CHARS = 50_000
        /**
         * Below this budget a message is no longer worth sending, and compactContent stops
         * inserting the truncation marker.
         */
        private const val MIN_MESSAGE_CHARS = 256
        private const val TRUNCATION_MARKER = "\n\n……内容已截断……\n\n"
        /**
         * maxTokens at or above this value is treated as having no limit, and max_tokens is then
         * omitted.
         */
        private const val UNLIMITED_TOKEN_SENTINEL = 1_000_000
        /**
         * Recursion limit shared by contentText and toolArguments.
         */
        private const val MAX_CONTENT_DEPTH = 12
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
