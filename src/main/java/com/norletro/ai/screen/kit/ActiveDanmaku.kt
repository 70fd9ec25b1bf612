package com.norletro.ai.screen.kit

/**
 * File-private value type; equality compares id, text and row together.
 */
private data class ActiveDanmaku(
    val id: String,
    val text: String,
    val row: Int,
)
