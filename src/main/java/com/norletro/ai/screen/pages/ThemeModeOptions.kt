/*
 * Shows system, light and dark theme choices and selects the one equal to state.themeMode. The
 * tapped key goes to onThemeModeChange, and an unknown mode selects none.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState

@Composable
internal fun ColumnScope.ThemeModeOptions(
    state: AiChatUiState,
    onThemeModeChange: (String) -> Unit
) {
    // Labels come from string resources, but the compared and sent keys are fixed literals.
    // Translating a label therefore never changes the stored value.
    SettingsOption(
        stringResource(R.string.theme_system),
        state.themeMode == "system",
        onClick = remember(onThemeModeChange) { { onThemeModeChange("system") } }
    )
    SettingsOption(
        stringResource(R.string.theme_light),
        state.themeMode == "light",
        onClick = remember(onThemeModeChange) { { onThemeModeChange("light") } }
    )
    SettingsOption(
        stringResource(R.string.theme_dark),
        state.themeMode == "dark",
        onClick = remember(onThemeModeChange) { { onThemeModeChange("dark") } }
    )
}
