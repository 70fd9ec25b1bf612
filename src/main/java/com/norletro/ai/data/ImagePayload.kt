/*
 * Pairs a message text with optional raw image bytes, which may be null.
 */
package com.norletro.ai.data

data class ImagePayload(val message: String, val bytes: ByteArray?)
