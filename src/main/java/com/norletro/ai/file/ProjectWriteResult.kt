/*
 * Two path lists, written and failed, with data-class equality and copy.
 */
package com.norletro.ai.file

data class ProjectWriteResult(val written: List<String>, val failed: List<String>)
