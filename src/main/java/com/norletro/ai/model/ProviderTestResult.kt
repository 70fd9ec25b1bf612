package com.norletro.ai.model

/**
 * The outcome of a provider connection test: whether it succeeded and the text shown for it.
 */
data class ProviderTestResult(
    val success: Boolean,
    val message: String
)
