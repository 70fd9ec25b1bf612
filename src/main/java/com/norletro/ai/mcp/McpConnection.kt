/*
 * Speaks JSON-RPC to an MCP server over OkHttp, using either the legacy SSE transport or
 * streamable HTTP. initialize has to run first: for SSE it opens the event stream and waits for
 * the POST endpoint, then sends initialize, adopts the negotiated protocol version and sends the
 * initialized notification; for streamable HTTP it then opens a background GET stream. Each
 * request registers a PendingReply under its id, and execute either returns the reply parsed from
 * the POST body or blocks until the stream thread delivers a message with that id, fails it, or
 * the wait times out. sessionId, protocolVersion and postEndpoint are read by requestBuilder, so
 * every later call carries them; close cancels the stream, fails all waiters and deletes the
 * session.
 */
package com.norletro.ai.mcp

import java.io.BufferedReader
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

internal class McpConnection(
    private val client: OkHttpClient,
    private val config: McpServerConfig
) {
    /**
     * Keyed by the decimal string of the request id, so ids echoed back as numbers or strings both
     * match; entries live only while their request runs.
     */
    private val pendingReplies = ConcurrentHashMap<String, PendingReply>()
    /**
     * Null until some response carries an Mcp-Session-Id header.
     */
    private var sessionId: String? = null
    private var protocolVersion = DEFAULT_PROTOCOL_VERSION
    /**
     * The legacy stream replaces this value, and startLegacySseSession treats an unchanged value
     * as "no endpoint announced".
     */
    private var postEndpoint = config.endpoint
    /**
     * Incremented under synchronized(this), so concurrent callers get distinct ids starting at 1.
     */
    private var requestId = 0L
    /**
     * Non-null while a stream thread owns a live call; the SSE path of execute refuses to send
     * when it is null.
     */
    private var streamCall: Call? = null

    fun initialize() {
        if (config.transport == McpTransportType.SSE) startLegacySseSession()
        val response = request(
            method = "initialize",
            params = JSONObject()
                .put("protocolVersion", DEFAULT_PROTOCOL_VERSION)
                .put("capabilities", JSONObject())
                .put("clientInfo", JSONObject().put("name", "NorleTro").put("version", "1.0"))
        )
        val result = response.optJSONObject("result") ?: throw McpProtocolException(
            response.optJSONObject("error")?.optString("message").orEmpty()
                .ifBlank { "MCP 初始化失败" }
        )
        val negotiatedVersion = result.optString("protocolVersion")
        // A missing or blank version keeps the default.
        if (negotiatedVersion.isNotBlank()) protocolVersion = negotiatedVersion
        notify("notifications/initialized", JSONObject())
        // The stream opens only after the handshake, so its GET carries the session id captured
        // from the initialize response.
        if (config.transport == McpTransportType.STREAMABLE_HTTP) startStreamableSseSession()
    }

    /**
     * Array entries that are not objects, or whose trimmed name is blank, are skipped; a missing
     * tools array yields an empty list and a missing inputSchema becomes "{}".
     */
    fun listTools(): List<McpToolConfig> {
        val rpcResult = request("tools/list", JSONObject())
        val result = rpcResult.optJSONObject("result") ?: throw McpProtocolException(
            rpcResult.optJSONObject("error")?.optString("message").orEmpty()
                .ifBlank { "MCP 工具同步失败" }
        )
        val tools = result.optJSONArray("tools") ?: JSONArray()
        return mutableListOf<McpToolConfig>().also { collected ->
            for (index in 0 until tools.length()) {
                val tool = tools.optJSONObject(index) ?: continue
                val name = tool.optString("name").trim()
                if (name.isBlank()) continue
                collected.add(
                    McpToolConfig(
                        name = name,
                        description = tool.optString("description"),
                        inputSchema = tool.optJSONObject("inputSchema")?.toString() ?: "{}"
                    )
                )
            }
        }
    }

    /**
     * The third call on a connection gets id 3 and key "3"; the same key is what responseIdKey
     * produces for an incoming id of 3.
     */
    fun request(method: String, params: JSONObject): JSONObject {
        val id = synchronized(this) {
            requestId += 1L
            requestId
        }
        val key = id.toString()
        val reply = PendingReply()
        pendingReplies[key] = reply
        return try {
            execute(
                payload = JSONObject()
                    .put("jsonrpc", "2.0")
                    .put("id", id)
                    .put("method", method)
                    .put("params", params),
                expectsReply = true,
                pending = reply
            )
        } finally {
            // Removed on success, error or timeout alike, so a reply that arrives later finds no
            // entry and is dropped.
            pendingReplies.remove(key)
        }
    }

    /**
     * No id is sent, so no reply is expected; execute only checks the HTTP status and returns an
     * empty object.
     */
    fun notify(method: String, params: JSONObject) {
        execute(
            payload = JSONObject()
                .put("jsonrpc", "2.0")
                .put("method", method)
                .put("params", params),
            expectsReply = false,
            pending = null
        )
    }

    fun close() {
        // sessionId is cleared only at the end, so the DELETE below still carries the session
        // header.
        val closingSessionId = sessionId
        streamCall?.cancel()
        streamCall = null
        // Any request blocked in await throws this error.
        failPending(IOException("MCP 连接已关闭"))
        if (config.transport == McpTransportType.STREAMABLE_HTTP && closingSessionId != null) {
            // Any DELETE failure is swallowed by runCatching; a 405 counts as acceptable too.
            runCatching {
                client.newCall(requestBuilder(config.endpoint).delete().build()).execute().use { response ->
                    if (!response.isSuccessful && response.code != 405) {
                        throw IOException("MCP 会话关闭失败 HTTP ${response.code}")
                    }
                }
            }
        }
        sessionId = null
    }

    // Legacy SSE transport: the server announces the POST endpoint through an "endpoint" event.
    private fun startLegacySseSession() {
        // Does nothing while a stream is already live.
        if (streamCall != null) return
        val endpointReady = CountDownLatch(1)
        // A one-slot array lets the stream thread hand its error back to this waiting thread.
        val startupError = arrayOfNulls<Throwable>(1)
        startEventStream(config.endpoint, requireEndpoint = true, endpointReady, startupError)
        // The latch is released either by the endpoint event or when the stream thread ends.
        if (!endpointReady.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            streamCall?.cancel()
            streamCall = null
            throw IOException("MCP SSE 未在 $CONNECT_TIMEOUT_SECONDS 秒内返回消息端点")
        }
        startupError[0]?.let { throw it }
        // Reached when the stream ended without ever sending an endpoint event.
        if (postEndpoint == config.endpoint) throw IOException("MCP SSE 未返回消息端点")
    }

    private fun startStreamableSseSession() {
        if (streamCall != null) return
        startEventStream(config.endpoint, requireEndpoint = false, null, null)
    }

    /**
     * Runs a blocking GET on a daemon thread. Events parsed by consumeSse are routed: "endpoint"
     * (only when requireEndpoint) sets postEndpoint and releases the latch, "error" fails all
     * waiters, and anything else is offered as a JSON-RPC reply.
     */
    private fun startEventStream(
        serverUrl: String,
        requireEndpoint: Boolean,
        endpointReady: CountDownLatch?,
        startupError: Array<Throwable?>?
    ) {
        val request = requestBuilder(serverUrl)
            .header("Accept", "text/event-stream")
            .get()
            .build()
        val call = client.newCall(request)
        // Assigned before the thread starts, so callers see the stream as open at once.
        streamCall = call
        val thread = Thread {
            var fatalError: Throwable? = null
            try {
                call.execute().use { response ->
                    captureSessionId(response)
                    if (!response.isSuccessful) {
                        val body = response.body?.string().orEmpty()
                        val detail = if (body.isBlank()) "" else "：${body.take(500)}"
                        throw IOException("MCP SSE 连接失败 HTTP ${response.code}$detail")
                    }
                    // The char stream is wrapped in a BufferedReader unless it already is one.
                    val reader = response.body?.charStream()
                        ?.let { stream -> stream as? BufferedReader ?: BufferedReader(stream, DEFAULT_BUFFER_SIZE) }
                        ?: throw IOException("MCP SSE 返回为空")
                    reader.use { input ->
                        consumeSse(input) { event, data, _ ->
                            if (requireEndpoint && event == "endpoint") {
                                postEndpoint = resolveEndpoint(data.trim())
                                endpointReady?.countDown()
                            } else if (event == "error") {
                                failPending(McpProtocolException(data.ifBlank { "MCP SSE 服务返回错误" }))
                            } else {
                                deliverIncomingJson(data)
                            }
                        }
                    }
                }
            } catch (error: Throwable) {
                fatalError = error
            }
            fatalError?.let { error ->
                if (requireEndpoint) startupError?.set(0, error)
                failPending(error)
            }
            // Releases the startup waiter when the stream ends without an endpoint, so it need not
            // sit out the full timeout.
            if (requireEndpoint && postEndpoint == config.endpoint) endpointReady?.countDown()
            synchronized(this@McpConnection) {
                // The identity check stops a thread for an older call from clearing a newer one.
                if (streamCall === call) streamCall = null
            }
            // Legacy SSE replies come only over this stream, so its end, even a normal one, fails
            // every waiter.
            if (config.transport == McpTransportType.SSE) {
                failPending(fatalError ?: IOException("MCP SSE 连接已断开"))
            }
        }
        thread.name = "NorleTro-MCP-SSE"
        thread.isDaemon = true
        thread.start()
    }

    private fun execute(payload: JSONObject, expectsReply: Boolean, pending: PendingReply?): JSONObject {
        // With the legacy stream gone no reply can arrive; failing at once lets the manager reconnect.
        if (config.transport == McpTransportType.SSE && streamCall == null) throw IOException("MCP SSE 连接已断开")
        val request = requestBuilder(postEndpoint)
            .header("Accept", "application/json, text/event-stream")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // The whole body is read before the response is closed by use.
        client.newCall(request).execute().use { response ->
            captureSessionId(response)
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("MCP 请求失败 HTTP ${response.code}：${body.take(500)}")
            }
            // Notifications return an empty object whatever the body holds.
            if (!expectsReply) return JSONObject()
            // A non-empty body carries the reply itself, so the pending entry is never waited on; a
            // 202 body (legacy SSE "Accepted") is only an acknowledgement.
            if (body.isNotBlank() && response.code != 202) return parseMcpResponse(body)
        }
        // Empty body: the reply arrives later on the event stream.
        if (config.transport == McpTransportType.STREAMABLE_HTTP && streamCall == null) {
            startStreamableSseSession()
        }
        return pending?.await() ?: throw McpProtocolException("MCP 请求未创建响应通道")
    }

    /**
     * Lines beginning with event:, id: or data: accumulate until a blank line dispatches; several
     * data lines join with a newline, and other lines are ignored. An event without data is
     * dropped, and a missing name becomes "message". The lines "event: endpoint", "data:
     * /messages" and "" yield onEvent("endpoint", "/messages", ""). The final dispatch flushes an
     * event still open when the stream ends.
     */
    private fun consumeSse(reader: BufferedReader, onEvent: (String, String, String) -> Unit) {
        var eventName = ""
        var eventId = ""
        val data = StringBuilder()
        fun dispatch() {
            if (data.isNotEmpty()) onEvent(eventName.ifBlank { "message" }, data.toString(), eventId)
            eventName = ""
            eventId = ""
            data.clear()
        }
        while (true) {
            val line = reader.readLine() ?: break
            when {
                line.isBlank() -> dispatch()
                line.startsWith("event:") -> eventName = line.substringAfter(':').trim()
                line.startsWith("id:") -> eventId = line.substringAfter(':').trim()
                line.startsWith("data:") -> {
                    if (data.isNotEmpty()) data.append('\n')
                    data.append(line.substringAfter(':').trim())
                }
            }
        }
        dispatch()
    }

    private fun deliverIncomingJson(data: String) {
        // "[DONE]" markers, non-JSON data and messages with no usable id are dropped; an id with
        // no waiting entry is ignored.
        if (data.isBlank() || data == "[DONE]") return
        val message = runCatching { JSONObject(data) }.getOrNull() ?: return
        val key = responseIdKey(message.opt("id")) ?: return
        pendingReplies[key]?.complete(message)
    }

    /**
     * A body starting with "{" is parsed directly; otherwise it is read as SSE text, and the last
     * data payload that parses as a JSON object wins. Two events carrying a notification and then
     * the reply return the reply; ids are not checked here.
     */
    private fun parseMcpResponse(body: String): JSONObject {
        val trimmed = body.trim()
        if (trimmed.startsWith("{")) return JSONObject(trimmed)
        val eventPayloads = mutableListOf<String>()
        val data = StringBuilder()
        trimmed.lineSequence().forEach { line ->
            when {
                line.isBlank() -> {
                    if (data.isNotBlank()) eventPayloads.add(data.toString())
                    data.clear()
                }
                line.startsWith("data:") -> {
                    if (data.isNotEmpty()) data.append('\n')
                    data.append(line.substringAfter(':').trim())
                }
            }
        }
        if (data.isNotBlank()) eventPayloads.add(data.toString())
        return eventPayloads.asReversed()
            .firstNotNullOfOrNull { event -> runCatching { JSONObject(event) }.getOrNull() }
            ?: throw McpProtocolException("MCP 返回不是 JSON-RPC 响应")
    }

    private fun captureSessionId(response: Response) {
        // A blank header is ignored, so an earlier id is kept.
        response.header("Mcp-Session-Id")?.takeIf { it.isNotBlank() }?.let { sessionId = it }
    }

    private fun requestBuilder(url: String): Request.Builder {
        val builder = Request.Builder().url(url)
        // Configured headers go first; OkHttp's header() replaces same-named values, so the
        // session and protocol headers below override any configured ones.
        config.headers.forEach { header -> builder.header(header.name, header.value) }
        sessionId?.let { builder.header("Mcp-Session-Id", it) }
        builder.header("MCP-Protocol-Version", protocolVersion)
        return builder
    }

    /**
     * Absolute URLs are kept. A relative "/messages" against a configured endpoint whose path is
     * "/sse" yields the same scheme and host with the path "/messages"; if resolution yields null,
     * the raw string is returned.
     */
    private fun resolveEndpoint(endpoint: String): String {
        if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) return endpoint
        return config.endpoint.toHttpUrl().resolve(endpoint)?.toString() ?: endpoint
    }

    /**
     * Numbers are normalised through toLong, so 3 and 3.0 both give "3"; JSON null or a blank
     * string gives null.
     */
    private fun responseIdKey(value: Any?): String? = when (value) {
        null, JSONObject.NULL -> null
        is Number -> value.toLong().toString()
        else -> value.toString().takeIf(String::isNotBlank)
    }

    private fun failPending(error: Throwable) {
        // Fails every reply still registered, including ones whose request has not yet begun
        // waiting.
        pendingReplies.values.forEach { reply -> reply.fail(error) }
    }

    /**
     * A one-shot result slot. The first complete or fail releases the waiter, and await checks
     * error before response, so an error set alongside a response wins.
     */
    private class PendingReply {
        private val latch = CountDownLatch(1)
        @Volatile private var response: JSONObject? = null
        @Volatile private var error: Throwable? = null

        fun complete(value: JSONObject) {
            response = value
            latch.countDown()
        }

        fun fail(value: Throwable) {
            error = value
            latch.countDown()
        }

        fun await(): JSONObject {
            // Each wait is bounded by REPLY_TIMEOUT_SECONDS; the connect timeout bounds only the
            // wait for the endpoint event.
            if (!latch.await(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) throw IOException("MCP 响应超时")
            error?.let { throw it }
            return response ?: throw McpProtocolException("MCP 未返回 JSON-RPC 响应")
        }
    }

    private companion object {
        const val DEFAULT_PROTOCOL_VERSION = "2025-03-26"
        const val CONNECT_TIMEOUT_SECONDS = 20L
        const val REPLY_TIMEOUT_SECONDS = 120L
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
