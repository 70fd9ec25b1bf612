/*
 * Connection states, where Reconnecting carries the attempt and its maximum and Error carries a
 * message.
 */
package com.norletro.ai.mcp

sealed interface McpConnectionStatus {
    data object Idle : McpConnectionStatus
    data object Connecting : McpConnectionStatus
    data class Reconnecting(val attempt: Int, val maximum: Int) : McpConnectionStatus
    data object Connected : McpConnectionStatus
    data class Error(val message: String) : McpConnectionStatus
}
