/*
 * Serializable record of one agent progress event; a new id and the current timestamp are filled
 * in at construction when not given.
 */
package com.norletro.ai.agent

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class AiAgentEvent(
    val id: String = UUID.randomUUID().toString(),
    val type: String = "progress",
    val title: String = "",
    val detail: String = "",
    val round: Int = 0,
    val success: Boolean? = null,
    val createdAt: Long = System.currentTimeMillis()
)
