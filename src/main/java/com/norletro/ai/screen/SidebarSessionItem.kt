/*
 * Serializable sidebar entry for one chat session, with its messages, count and timestamps.
 */
package com.norletro.ai.screen

import com.norletro.ai.model.ChatMessage
import kotlinx.serialization.Serializable

/**
 * Decoding without createdAt sets it to updatedAt.
 */
@Serializable
data class SidebarSessionItem(
    val id: String,
    val title: String,
    val messageCount: Int,
    val updatedAt: Long,
    val messages: List<ChatMessage> = emptyList(),
    val createdAt: Long = updatedAt,
)
