/*
 * Holds path strings only, with the same shape as the file-package ProjectSearchResult.
 */
package com.norletro.ai.files

data class ProjectFileSearchResult(val paths: List<String>)
