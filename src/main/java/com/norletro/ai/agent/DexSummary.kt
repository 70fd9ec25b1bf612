/*
 * Holds a name, a file size and string, type, field, method and class counts.
 */
package com.norletro.ai.agent

data class DexSummary(
    val name: String,
    val fileSize: Long,
    val stringCount: Int,
    val typeCount: Int,
    val fieldCount: Int,
    val methodCount: Int,
    val classCount: Int,
)
