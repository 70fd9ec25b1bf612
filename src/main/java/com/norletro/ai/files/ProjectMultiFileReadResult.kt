/*
 * Read text with counts; paths and failed both default to empty lists.
 */
package com.norletro.ai.files

data class ProjectMultiFileReadResult(
    val text: String,
    val filesRead: Int,
    val charCount: Int,
    val paths: List<String> = emptyList(),
    val failed: List<String> = emptyList()
)
