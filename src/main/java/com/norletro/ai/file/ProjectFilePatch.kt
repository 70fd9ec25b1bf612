/*
 * Pairs a root-relative file path with the full text that gets written there.
 */
package com.norletro.ai.file

data class ProjectFilePatch(
    val path: String,
    val content: String
)
