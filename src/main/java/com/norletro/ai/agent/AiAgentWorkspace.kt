/*
 * Assembles the per-request agent context from folder and settings inputs. One runtime, built from
 * the Android context, supplies both the tool count and the system prompt. buildContext bundles
 * that prompt with two fixed startup events.
 */
package com.norletro.ai.agent

import android.content.Context

class AiAgentWorkspace(private val context: Context) {
    private val runtime = AiAgentRuntime(context)

    fun buildContext(
        folderUriText: String,
        folderDisplayPath: String,
        userText: String,
        workModeEnabled: Boolean,
        firstSessionMessage: Boolean,
        deepThinkingEnabled: Boolean,
        thinkingLevel: Int,
        webSearchEnabled: Boolean,
        webSearchProvider: String
    ): AiAgentWorkspaceContext {
        // Both events are tagged round 1, and the second carries the runtime's tool count as text.
        val events = listOf(
            AiAgentEvent(title = "AIAgent", type = "loop", detail = "工具已挂载", round = 1),
            AiAgentEvent(title = "工具数量", type = "tool", detail = runtime.tools.size.toString(), round = 1, success = true),
        )
        // A blank display path falls back to the raw folder URI text, so the prompt still receives
        // some location.
        val systemPrompt = runtime.systemPrompt(
            projectFolderPath = folderDisplayPath.ifBlank { folderUriText },
            workModeEnabled = workModeEnabled,
            deepThinkingEnabled = deepThinkingEnabled,
            thinkingLevel = thinkingLevel,
            webSearchEnabled = webSearchEnabled,
            webSearchProvider = webSearchProvider
        )
        return AiAgentWorkspaceContext(
            systemPrompt = systemPrompt,
            events = events
        )
    }
}
