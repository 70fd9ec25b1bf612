/*
 * Outcome of a call, whose isError flag defaults to the opposite of success.
 */
package com.norletro.ai.mcp

data class McpCallResult(
    val success: Boolean,
    val content: String,
    val isError: Boolean = !success
)
