/*
 * Calls a registered MCP tool on its own server through the view model's MCP manager.
 */
package com.norletro.ai.screen

import com.norletro.ai.mcp.McpAvailableTool
import com.norletro.ai.mcp.McpCallResult
import org.json.JSONObject

internal suspend fun callMcpTool(
    viewModel: AiChatViewModel,
    registered: McpAvailableTool,
    parsedArguments: Result<JSONObject>,
): McpCallResult {
    // A failed argument parse is rethrown here by getOrThrow, so the tool is not called.
    return viewModel.mcpManager.callTool(registered.serverId, registered.name, parsedArguments.getOrThrow())
}
