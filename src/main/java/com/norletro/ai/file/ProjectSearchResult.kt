/*
 * Immutable value holding a list of path strings, compared by contents.
 */
package com.norletro.ai.file

data class ProjectSearchResult(val paths: List<String>)
