package com.norletro.ai.screen.kit

/**
 * Value type of one moving danmaku item; equality compares id, text and row together.
 */
data class ActiveDanmaku(
    val id: String,
    val text: String,
    val row: Int,
)
