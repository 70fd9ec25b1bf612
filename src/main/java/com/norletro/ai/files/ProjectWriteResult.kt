/*
 * Same written and failed lists as the file-package ProjectWriteResult, but a separate type.
 */
package com.norletro.ai.files

data class ProjectWriteResult(val written: List<String>, val failed: List<String>)
