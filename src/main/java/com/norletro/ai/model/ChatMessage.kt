/*
 * Holds one chat message as an immutable, serializable record: its role, text, reasoning text,
 * attachments, status flags, timestamps and tool-call details.
 */
package com.norletro.ai.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each new instance gets its own random id and current creation time by default, while copy()
 * keeps both; finishedAt and toolSuccess default to null.
 */
@Serializable
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String = "assistant",
    val content: String = "",
    val reasoningContent: String = "",
    val attachments: List<ChatAttachment> = emptyList(),
    val isLoading: Boolean = false,
    val isError: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val finishedAt: Long? = null,
    val toolSuccess: Boolean? = null,
    val toolName: String = "",
    val toolDetail: String = "",
    val toolCallId: String = "",
    val toolCallsJson: String = ""
)
