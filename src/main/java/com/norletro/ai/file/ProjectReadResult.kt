/*
 * Outcome of a multi-file read: succeeded paths, failed paths, and the merged labeled text.
 */
package com.norletro.ai.file

data class ProjectReadResult(
    val paths: List<String>,
    val failed: List<String>,
    val text: String
)
