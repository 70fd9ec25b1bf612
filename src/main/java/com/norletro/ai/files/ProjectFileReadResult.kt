/*
 * Text plus file and character counts; paths defaults to empty when omitted.
 */
package com.norletro.ai.files

data class ProjectFileReadResult(
    val text: String,
    val fileCount: Int,
    val charCount: Int,
    val paths: List<String> = emptyList()
)
