/*
 * Keeps the server configuration list as JSON text in private shared preferences under one key,
 * and turns pasted import text into configurations. load decodes leniently and gives an empty list
 * on missing or malformed data. save replaces the whole stored list. parseImport accepts either an
 * object with an mcpServers map or a serialized list.
 */
package com.norletro.ai.mcp

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class McpConfigStore(context: Context) {
    private val preferences = context.getSharedPreferences("mcp_settings", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets text with extra fields still decode, and encodeDefaults writes
     * default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun load(): List<McpServerConfig> {
        // A missing key gives an empty string, which fails to decode and so yields an empty list.
        val raw = preferences.getString(KEY_SERVERS, "").orEmpty()
        // Blank ids get a fresh UUID on each load, and that id is not stored until save is called.
        return runCatching {
            json.decodeFromString<List<McpServerConfig>>(raw)
        }.getOrDefault(emptyList()).map { config ->
            config.copy(id = config.id.ifBlank { UUID.randomUUID().toString() })
        }
    }

    fun save(servers: List<McpServerConfig>) {
        // apply commits asynchronously, and the new list replaces the previous one entirely.
        preferences.edit().putString(KEY_SERVERS, json.encodeToString(servers)).apply()
    }

    fun parseImport(raw: String): List<McpServerConfig> {
        val root = raw.trim()
        if (root.isBlank()) return emptyList()
        // Text that is not a JSON object may still be a serialized server list
        val jsonRoot = runCatching { JSONObject(root) }.getOrNull()
        val mcpServers = jsonRoot?.optJSONObject("mcpServers")
        if (mcpServers == null) {
            // A JSON array, or an object without mcpServers, ends up here and is decoded as a
            // list; anything else gives an empty list.
            return runCatching { json.decodeFromString<List<McpServerConfig>>(root) }
                .getOrDefault(emptyList())
                .map { it.copy(id = it.id.ifBlank { UUID.randomUUID().toString() }) }
        }
        return buildList {
            val names = mcpServers.keys()
            while (names.hasNext()) {
                val name = names.next()
                val item = mcpServers.optJSONObject(name) ?: continue
                // A "url" takes precedence over "endpoint", and an entry with neither is skipped.
                val endpoint = item.optString("url").ifBlank { item.optString("endpoint") }.trim()
                if (endpoint.isBlank()) continue
                // Only "sse" in any case selects SSE, so "SSE" gives SSE while "http" or a missing
                // value gives STREAMABLE_HTTP.
                val transport = item.optString("transport")
                    .ifBlank { item.optString("type") }
                    .lowercase()
                    .let { value ->
                        if (value == "sse") McpTransportType.SSE else McpTransportType.STREAMABLE_HTTP
                    }
                val headerObject = item.optJSONObject("headers")
                val headers = buildList {
                    if (headerObject != null) {
                        val headerNames = headerObject.keys()
                        while (headerNames.hasNext()) {
                            val headerName = headerNames.next()
                            val value = headerObject.optString(headerName)
                            // A header with a blank name or value is dropped.
                            if (headerName.isNotBlank() && value.isNotBlank()) {
                                add(McpHeader(headerName, value))
                            }
                        }
                    }
                }
                add(
                    McpServerConfig(
                        id = UUID.randomUUID().toString(),
                        name = name,
                        transport = transport,
                        endpoint = endpoint,
                        headers = headers,
                        enabled = if (item.has("enabled")) item.optBoolean("enabled", true) else true
                    )
                )
            }
        }
    }

    companion object {
        private const val KEY_SERVERS = "servers"
    }
}
