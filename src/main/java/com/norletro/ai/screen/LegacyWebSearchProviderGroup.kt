/*
 * Offers the web search provider choice as option chips. Each pair couples a stored key with its
 * label, and state.webSearchProvider is passed as the current value.
 */
package com.norletro.ai.screen

import androidx.compose.runtime.Composable

class LegacyWebSearchProviderGroup(
    private val state: AiChatUiState,
    private val onWebSearchProviderChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        OptionChips(
            listOf(
                "auto" to "自动",
                "bing" to "Bing",
                "google" to "Google",
            ),
            state.webSearchProvider,
            onWebSearchProviderChange,
        )
    }
}
