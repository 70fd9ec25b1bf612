/*
 * Carries one image's encoded data, dimensions and size; timestamp defaults to construction time.
 */
package com.norletro.ai.chat

data class RoomImagePayload(
    val messageId: String,
    val mimeType: String,
    val base64: String,
    val localPath: String,
    val width: Int,
    val height: Int,
    val sizeBytes: Long,
    val timestamp: Long = System.currentTimeMillis()
)
