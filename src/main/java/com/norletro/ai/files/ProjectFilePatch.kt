/*
 * Pairs a path string with a content string in one immutable value.
 */
package com.norletro.ai.files

data class ProjectFilePatch(val path: String, val content: String)
