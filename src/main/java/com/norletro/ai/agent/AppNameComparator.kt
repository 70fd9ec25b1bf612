/*
 * Orders pairs by their first element, lowercased with the root locale; the second element is
 * ignored, so equal first values compare as 0.
 */
package com.norletro.ai.agent

import java.util.Locale
import kotlin.comparisons.compareValues

internal class AppNameComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int = compareValues(a.first.lowercase(Locale.ROOT), b.first.lowercase(Locale.ROOT))
}
