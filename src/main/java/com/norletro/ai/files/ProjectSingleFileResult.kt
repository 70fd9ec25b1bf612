/*
 * Groups a name and content with a character count that is stored, not computed.
 */
package com.norletro.ai.files

data class ProjectSingleFileResult(val name: String, val content: String, val charCount: Int)
