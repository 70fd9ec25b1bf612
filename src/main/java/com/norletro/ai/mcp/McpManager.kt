/*
 * Keeps the configured MCP servers, their live connections and a status per server, and exposes
 * the enabled tools as uniquely named functions. Server configs are loaded from the store at
 * construction and change only through updateServers, which publishes the new list on the servers
 * flow and then saves it. Connections are opened by connectAndSync under one mutex. Each success
 * replaces the saved tool list with the tools the server reports, keeping the per-tool switches,
 * and each failure starts a bounded backoff retry loop. callTool sends tools/call over the stored
 * connection, connecting on demand, and flattens the reply into text.
 */
package com.norletro.ai.mcp

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class McpManager(
    context: Context,
    private val store: McpConfigStore
) {
    /**
     * SupervisorJob keeps one failed launch, such as a connect or a retry loop, from cancelling
     * the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A single client is shared by every connection. The read timeout is far longer than the
     * connect timeout, so a tool reply may take up to ten minutes between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    /**
     * Serializes connectAndSync and delete so two connects for one server cannot interleave. Mutex
     * is not reentrant, so nothing called while it is held may take it again.
     */
    private val lock = Mutex()
    private val connections = ConcurrentHashMap<String, McpConnection>()
    /**
     * Marks servers that have a retry loop running. putIfAbsent in scheduleReconnect allows at
     * most one loop per server.
     */
    private val reconnecting = ConcurrentHashMap<String, Boolean>()

    private val _servers = MutableStateFlow(store.load())
    val servers: StateFlow<List<McpServerConfig>> = _servers.asStateFlow()

    private val _statuses = MutableStateFlow<Map<String, McpConnectionStatus>>(emptyMap())
    val statuses: StateFlow<Map<String, McpConnectionStatus>> = _statuses.asStateFlow()

    init {
        // Connects run in launched coroutines, so the constructor returns before any server is
        // connected.
        connectEnabledServers()
    }

    /**
     * Built from the saved configs, not from live connections, so a tool is listed even while its
     * server is disconnected. A blank input schema becomes "{}".
     */
    fun availableTools(): List<McpAvailableTool> {
        return servers.value
            .asSequence()
            .filter { it.enabled }
            .flatMap { server ->
                server.tools.asSequence()
                    .filter { it.enabled }
                    .map { tool ->
                        McpAvailableTool(
                            serverId = server.id,
                            serverName = server.name,
                            name = tool.name,
                            functionName = functionName(server.id, tool.name),
                            description = tool.description,
                            inputSchema = tool.inputSchema.ifBlank { "{}" },
                            needsApproval = tool.needsApproval
                        )
                    }
            }
            .toList()
    }

    fun findTool(functionName: String): McpAvailableTool? {
        // Rebuilds the whole tool list on every lookup and compares against the generated function
        // names.
        return availableTools().firstOrNull { it.functionName == functionName }
    }

    fun parseImport(raw: String): List<McpServerConfig> = store.parseImport(raw)

    fun connectEnabledServers() {
        servers.value
            .filter { it.enabled && it.endpoint.isNotBlank() }
            .forEach { config ->
                scope.launch { connectAndSync(config.id, force = false) }
            }
    }

    suspend fun addOrUpdate(server: McpServerConfig) {
        // distinctBy keeps the first tool with each name before blank names are dropped. Headers
        // missing either a name or a value are discarded.
        val normalized = server.copy(
            id = server.id.ifBlank { UUID.randomUUID().toString() },
            name = server.name.trim().ifBlank { "MCP Server" },
            endpoint = server.endpoint.trim(),
            headers = server.headers.filter { it.name.isNotBlank() && it.value.isNotBlank() },
            tools = server.tools.distinctBy { it.name }.filter { it.name.isNotBlank() }
        )
        // Throws before any connection or saved state is touched.
        require(normalized.endpoint.isNotBlank()) { "MCP 服务地址不能为空" }
        val oldServer = servers.value.firstOrNull { it.id == normalized.id }
        closeConnection(normalized.id)
        val nextServers = servers.value
            .map { if (it.id == normalized.id) normalized else it }
            .let { current -> if (oldServer == null) current + normalized else current }
        updateServers(nextServers)
        if (normalized.enabled) {
            // Suspends until the connect attempt finishes, whether it succeeds or fails.
            connectAndSync(normalized.id, force = true)
        } else {
            setStatus(normalized.id, McpConnectionStatus.Idle)
        }
    }

    suspend fun delete(serverId: String) = lock.withLock {
        // Under the lock, so a connect in progress ends first and its connection is closed here.
        closeConnection(serverId)
        updateServers(servers.value.filterNot { it.id == serverId })
        _statuses.update { it - serverId }
    }

    suspend fun setEnabled(serverId: String, enabled: Boolean) {
        // An unknown id returns without saving anything.
        servers.value.firstOrNull { it.id == serverId } ?: return
        val next = servers.value.map { if (it.id == serverId) it.copy(enabled = enabled) else it }
        updateServers(next)
        if (enabled) {
            connectAndSync(serverId, force = true)
        } else {
            closeConnection(serverId)
            setStatus(serverId, McpConnectionStatus.Idle)
        }
    }

    suspend fun updateTool(serverId: String, toolName: String, transform: (McpToolConfig) -> McpToolConfig) {
        // An unknown server or tool name leaves the list unchanged, but it is still saved.
        updateServers(
            servers.value.map { server ->
                if (server.id != serverId) {
                    server
                } else {
                    server.copy(tools = server.tools.map { tool -> if (tool.name == toolName) transform(tool) else tool })
                }
            }
        )
    }

    suspend fun syncAll(): String {
        val enabled = servers.value.filter { it.enabled }
        // Connects run one after another, so the count below reads statuses only after every
        // attempt has ended. For example, 3 enabled servers with 2 connected give "2/3".
        enabled.forEach { server ->
            connectAndSync(server.id, force = true)
        }
        val connected = enabled.count { statuses.value[it.id] is McpConnectionStatus.Connected }
        return "已同步 $connected/${enabled.size} 个 MCP 服务"
    }

    suspend fun syncServer(serverId: String) {
        connectAndSync(serverId, force = true)
    }

    suspend fun callTool(serverId: String, toolName: String, arguments: JSONObject): McpCallResult = withContext(Dispatchers.IO) {
        servers.value.firstOrNull { it.id == serverId && it.enabled }
            ?: return@withContext McpCallResult(false, "MCP 服务未启用或不存在")
        // On a missing connection there is one forced connect. If that still leaves no connection,
        // a failure result is returned.
        val connection = connections[serverId] ?: run {
            connectAndSync(serverId, force = true)
            connections[serverId]
        } ?: return@withContext McpCallResult(false, "MCP 服务未连接")

        runCatching {
            val response = connection.request(
                "tools/call",
                JSONObject()
                    .put("name", toolName)
                    .put("arguments", arguments)
            )
            val result = response.optJSONObject("result")
                ?: throw McpProtocolException(response.optJSONObject("error")?.optString("message").orEmpty().ifBlank { "MCP 工具调用返回无效" })
            McpCallResult(
                success = !result.optBoolean("isError", false),
                content = renderToolResult(result),
                isError = result.optBoolean("isError", false)
            )
        }.getOrElse { error ->
            val message = error.message.orEmpty().ifBlank { "MCP 工具调用失败" }
            setStatus(serverId, McpConnectionStatus.Error(message))
            // Any failure, whether network or protocol, marks the server as errored and starts the
            // retry loop.
            scheduleReconnect(serverId)
            McpCallResult(false, message)
        }
    }

    private suspend fun connectAndSync(serverId: String, force: Boolean) {
        lock.withLock {
            // The return leaves connectAndSync from inside withLock, and the lock is still
            // released.
            val server = servers.value.firstOrNull { it.id == serverId && it.enabled } ?: return
            if (!force && connections.containsKey(serverId) && statuses.value[serverId] is McpConnectionStatus.Connected) {
                return
            }
            // Any previous connection is closed before a new one is opened, so at most one
            // connection per server is kept in the map.
            closeConnection(serverId)
            setStatus(serverId, McpConnectionStatus.Connecting)
            runCatching {
                val connection = McpConnection(client, server)
                connection.initialize()
                // The connection is stored before the tool listing, so a failed listing still
                // leaves it in the map while the status shows Error.
                connections[serverId] = connection
                // Tool list entries follow the server's current list. Tools it no longer reports
                // are dropped.
                // The saved tools are read after the listing, so toggles made meanwhile are kept.
                val remote = connection.listTools()
                val tools = mergeTools(servers.value.firstOrNull { it.id == serverId }?.tools ?: server.tools, remote)
                updateServers(servers.value.map { if (it.id == serverId) it.copy(tools = tools) else it })
                setStatus(serverId, McpConnectionStatus.Connected)
                // Clears the retry flag so a later failure can start a fresh loop.
                reconnecting.remove(serverId)
            }.onFailure { error ->
                setStatus(serverId, McpConnectionStatus.Error(error.message.orEmpty().ifBlank { "MCP 连接失败" }))
                // If a loop is already running, this call does nothing.
                scheduleReconnect(serverId)
            }
        }
    }

    private fun mergeTools(current: List<McpToolConfig>, remote: List<McpToolConfig>): List<McpToolConfig> {
        // The result follows the remote order and drops local tools the server no longer reports.
        // A new tool starts enabled with no approval. For example, saved [a(disabled)] and remote
        // [a, b] give [a(disabled), b(enabled)].
        return remote.map { tool ->
            val old = current.firstOrNull { it.name == tool.name }
            tool.copy(
                enabled = old?.enabled ?: true,
                needsApproval = old?.needsApproval ?: false
            )
        }
    }

    private fun scheduleReconnect(serverId: String) {
        if (reconnecting.putIfAbsent(serverId, true) != null) return
        scope.launch {
            try {
                repeat(MAX_RECONNECT_ATTEMPTS) { index ->
                    delay((1L shl index.coerceAtMost(5)) * 1000L)
                    // Stops once the server is deleted or disabled.
                    val server = servers.value.firstOrNull { it.id == serverId && it.enabled } ?: return@launch
                    // A sync that connected meanwhile ends the retries.
                    if (statuses.value[serverId] is McpConnectionStatus.Connected) return@launch
                    setStatus(serverId, McpConnectionStatus.Reconnecting(index + 1, MAX_RECONNECT_ATTEMPTS))
                    // A failure here calls scheduleReconnect, which returns at once because the
                    // flag is still set, so no nested loop starts.
                    connectAndSync(server.id, force = true)
                    if (statuses.value[serverId] is McpConnectionStatus.Connected) return@launch
                }
            } finally {
                // Clears the flag on every exit, including cancellation.
                reconnecting.remove(serverId)
            }
        }
    }

    private suspend fun closeConnection(serverId: String) {
        // Removes the entry first, so the map is cleared even if close throws. The exception is
        // discarded.
        runCatching { connections.remove(serverId)?.close() }
    }

    private suspend fun updateServers(next: List<McpServerConfig>) {
        // The flow is updated before the store saves, so collectors see the change even if saving
        // throws.
        _servers.value = next
        store.save(next)
    }

    private fun setStatus(serverId: String, status: McpConnectionStatus) {
        // A new map is built each time because MutableStateFlow compares by equality, so mutating
        // the old map in place would not emit.
        // update retries on a concurrent change, so no server's status is lost.
        _statuses.update { it + (serverId to status) }
    }

    private fun functionName(serverId: String, toolName: String): String {
        // Takes at most 10 letters or digits of the id. Digits-only or letters-only ids are kept
        // as they are.
        val serverPart = serverId.filter { it.isLetterOrDigit() }.take(10).ifBlank { "server" }
        val toolPart = toolName.map { if (it.isLetterOrDigit() || it == '_' || it == '-') it else '_' }
            .joinToString("")
            .ifBlank { "tool" }
        // A name-based UUID of "serverId:toolName" gives a stable suffix. It keeps names distinct
        // when truncation or character replacement would make them collide.
        val hash = UUID.nameUUIDFromBytes("$serverId:$toolName".toByteArray(Charsets.UTF_8))
            .toString()
            .replace("-", "")
            .takeLast(8)
        // 55 characters plus "_" and 8 hex digits keeps the name at 64 characters at most. For
        // example, id "ab-12" and tool "get file" give "mcp_ab12_get_file_" followed by the hash.
        return "mcp_${serverPart}_${toolPart}".take(55) + "_$hash"
    }

    private fun renderToolResult(result: JSONObject): String {
        // Without a content array, the whole result is returned as JSON text.
        val content = result.optJSONArray("content") ?: return result.toString()
        return buildList {
            for (i in 0 until content.length()) {
                // Entries that are not JSON objects are skipped.
                val part = content.optJSONObject(i) ?: continue
                when (part.optString("type")) {
                    "text" -> part.optString("text").takeIf { it.isNotBlank() }?.let(::add)
                    "resource" -> add(part.optJSONObject("resource")?.toString().orEmpty())
                    "image" -> add("MCP 返回图片：${part.optString("mimeType").ifBlank { "image" }}")
                    else -> add(part.toString())
                }
            }
        }.joinToString("\n").ifBlank { result.toString() }
    }

    private companion object {
        const val MAX_RECONNECT_ATTEMPTS = 5
    }
}
