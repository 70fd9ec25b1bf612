package com.norletro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * MCP 传输协议类型
 */
@Serializable
enum class McpTransportType {
    /** Streamable HTTP */
    STREAMABLE_HTTP,
    /** SSE 传输 */
    SSE,
}
