/*
 * Runs an agent tool call through the view model's agent runtime, using the request's project
 * folder URI.
 */
package com.norletro.ai.screen

import com.norletro.ai.agent.AiAgentToolCall
import com.norletro.ai.agent.AiAgentToolResult

internal suspend fun executeAgentTool(
    viewModel: AiChatViewModel,
    toolCall: AiAgentToolCall,
    requestState: AiChatUiState,
): AiAgentToolResult {
    return viewModel.agentRuntime.execute(toolCall, requestState.projectFolderUri)
}
