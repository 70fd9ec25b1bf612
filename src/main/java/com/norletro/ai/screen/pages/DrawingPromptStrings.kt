package com.norletro.ai.screen.pages

/**
 * Fixed text fragments that are combined to build a drawing prompt.
 */
internal data class DrawingPromptStrings(
    val positivePrefix: String,
    val separator: String,
    val qualitySuffix: String,
    val paramsPrefix: String,
    val paramsSuffix: String,
    val negativePrefix: String,
    val negativeDefault: String,
)

/**
 * One line of the non-blank description fields joined by the separator, with the prefix, the
 * quality suffix and the ratio in its parameter brackets, then a line with the negative prompt,
 * or the default one when it is blank.
 */
internal fun DrawingPromptStrings.buildPrompt(
    subject: String,
    style: String,
    composition: String,
    lighting: String,
    ratio: String,
    negative: String
): String {
    val parts = listOf(subject, style, composition, lighting).map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.isEmpty()) return ""
    val params = if (ratio.isBlank()) "" else paramsPrefix + ratio.trim() + paramsSuffix
    return positivePrefix + parts.joinToString(separator) + qualitySuffix + params + "\n" +
        negativePrefix + negative.trim().ifEmpty { negativeDefault }
}
