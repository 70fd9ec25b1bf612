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
