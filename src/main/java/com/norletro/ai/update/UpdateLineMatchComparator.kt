/*
 * Wraps a previous comparator and only looks at update content when it ties, sorting content with
 * fewer pattern-matching lines first.
 */
package com.norletro.ai.update

class UpdateLineMatchComparator(
    private val previous: Comparator<RemoteUpdateConfig>
) : Comparator<RemoteUpdateConfig> {
    override fun compare(a: RemoteUpdateConfig, b: RemoteUpdateConfig): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Ties are broken by the number of list-style lines in the update content
        val aLines = a.updateContent.lines().count {
            AppUpdateViewModel.UPDATE_CONTENT_LIST_LINE_PATTERN.matches(it.trim())
        }
        val bLines = b.updateContent.lines().count {
            AppUpdateViewModel.UPDATE_CONTENT_LIST_LINE_PATTERN.matches(it.trim())
        }
        return compareValues(aLines, bLines)
    }
}
