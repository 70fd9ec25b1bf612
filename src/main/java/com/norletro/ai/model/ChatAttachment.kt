/*
 * Defines a serializable attachment record; each instance created without an id gets a new random
 * UUID string.
 */
package com.norletro.ai.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ChatAttachment(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val type: String = "file",
    val uri: String = ""
)
