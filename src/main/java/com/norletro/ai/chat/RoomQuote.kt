/*
 * Holds the fields that identify and preview a quoted room message.
 */
package com.norletro.ai.chat

data class RoomQuote(
    val messageId: String,
    val clientId: String,
    val displayName: String,
    val text: String,
    val contentType: String,
)
