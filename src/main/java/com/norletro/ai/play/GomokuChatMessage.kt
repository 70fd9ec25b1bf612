/*
 * Serializable chat entry whose id and createdAt default to a random UUID string and the current
 * epoch milliseconds at construction.
 */
package com.norletro.ai.play

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class GomokuChatMessage(val id: String = UUID.randomUUID().toString(), val actor: GomokuActor, val text: String, val createdAt: Long = System.currentTimeMillis())
