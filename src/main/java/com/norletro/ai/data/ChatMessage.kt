/*
 * Holds one chat message as a role string and its content text.
 */
package com.norletro.ai.data

data class ChatMessage(val role: String, val content: String)
