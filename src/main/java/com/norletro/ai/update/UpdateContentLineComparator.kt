/*
 * Orders configs by the count of newline characters in their update content, fewer first; text
 * without any newline counts zero.
 */
package com.norletro.ai.update

class UpdateContentLineComparator : Comparator<RemoteUpdateConfig> {
    override fun compare(a: RemoteUpdateConfig, b: RemoteUpdateConfig): Int {
        val aLines = a.updateContent.count { it == '\n' }
        val bLines = b.updateContent.count { it == '\n' }
        return compareValues(aLines, bLines)
    }
}
