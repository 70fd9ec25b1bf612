/*
 * Text, path list and entry count, in a different field order from the file-package
 * ProjectTreeResult.
 */
package com.norletro.ai.files

data class ProjectTreeResult(val text: String, val paths: List<String>, val totalEntries: Int)
