package com.norletro.ai.announcement

/**
 * Result of AnnouncementParser.parse on the fetched announcement text.
 */
data class AnnouncementConfig(
    val enabled: Boolean,
    val content: String,
    val closable: Boolean,
)
