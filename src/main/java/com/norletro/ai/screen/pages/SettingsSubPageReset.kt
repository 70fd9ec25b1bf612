/*
 * Wraps a page-change callback as a DisposableEffect result, so disposal reports the main page.
 */
package com.norletro.ai.screen.pages

import androidx.compose.runtime.DisposableEffectResult

// Resets the settings sub-page to the main page when the effect leaves composition.
class SettingsSubPageReset(
    private val onSettingsSubPageChange: (String) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onSettingsSubPageChange(SettingsRootPage.Main)
    }
}
