package com.norletro.ai.screen.pages

import androidx.compose.runtime.DisposableEffectResult

// Resets the settings sub-page to the main page when the effect leaves composition.
class SettingsPageOnDispose(
    private val onSettingsSubPageChange: (String) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // This literal matches SettingsRootPage.Main, so keep both in step when renaming.
        onSettingsSubPageChange("main")
    }
}
