/*
 * Extends a previous ordering by breaking its ties on update content length, shorter content
 * sorting first.
 */
package com.norletro.ai.update

class UpdateContentLengthComparator(
    private val previous: Comparator<RemoteUpdateConfig>
) : Comparator<RemoteUpdateConfig> {
    override fun compare(a: RemoteUpdateConfig, b: RemoteUpdateConfig): Int {
        val previousCompare = previous.compare(a, b)
        // Any non-zero result from the previous comparator wins without checking length.
        if (previousCompare != 0) return previousCompare
        return compareValues(a.updateContent.length, b.updateContent.length)
    }
}
