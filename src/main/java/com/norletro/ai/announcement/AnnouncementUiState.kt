/*
 * Holds the announcement screen state: fetch progress, loaded config, visibility and retry
 * bookkeeping.
 */
package com.norletro.ai.announcement

data class AnnouncementUiState(
    val checking: Boolean = false,
    val resolved: Boolean = false,
    val visible: Boolean = false,
    val config: AnnouncementConfig? = null,
    val lastAttemptAt: Long = 0L,
    val lastError: String = "",
    val retryCount: Int = 0,
)
