/*
 * Pairs an entry count with text; nothing here checks they agree.
 */
package com.norletro.ai.file

data class ProjectTreeResult(val totalEntries: Int, val text: String)
