/*
 * Renders the bottom navigation section of the settings screen from an AiChatUiState snapshot: a
 * header, three option groups, a blur switch and a blur radius slider. The panel keeps no state of
 * its own. Each control reads its current value from state and sends the user's choice back
 * through its matching callback, so the caller must update state and recompose before a change
 * shows. Because invoke is @Composable, the panel is called like a function, as panel(), from
 * inside a composable scope.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Settings
import com.norletro.ai.R

/**
 * Each of the five callbacks is passed to exactly one control below, and none is called by the
 * panel itself.
 */
class LegacyBottomNavSettingsPanel(
    private val state: AiChatUiState,
    private val onBottomNavBlurEnabledChange: (Boolean) -> Unit,
    private val onBottomNavBlurRadiusChange: (Float) -> Unit,
    private val onBottomNavStyleChange: (String) -> Unit,
    private val onBottomLabelStyleChange: (String) -> Unit,
    private val onNavigationEffectStyleChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The header title reuses the bottom_nav_style string that also titles the first group.
        HeaderLine(
            Lucide.Settings,
            stringResource(R.string.bottom_nav_style),
            stringResource(R.string.settings_ui_subtitle),
        )

        // A 14 dp gap separates the header from the first group.
        Spacer(modifier = Modifier.height(14.dp))
        SettingsGroup(title = stringResource(R.string.bottom_nav_style)) {
            LegacyBottomNavStyleOptions(state, onBottomNavStyleChange)
        }

        SettingsGroup(title = stringResource(R.string.bottom_label_style)) {
            LegacyBottomLabelStyleOptions(state, onBottomLabelStyleChange)
        }

        // This group's title is a literal string, while the other titles come from string
        // resources.
        SettingsGroup(title = "导航动效") {
            LegacyNavigationEffectStyleOptions(state, onNavigationEffectStyleChange)
        }

        SwitchRow(
            title = stringResource(R.string.bottom_nav_blur_title),
            subtitle = stringResource(R.string.bottom_nav_blur_desc),
            checked = state.bottomNavBlurEnabled,
            onCheckedChange = onBottomNavBlurEnabledChange,
        )

        // The slider is shown whether or not blur is enabled, and its value is bounded to 0 to 32.
        ValueSlider(
            title = stringResource(R.string.bottom_nav_blur_amount),
            value = state.bottomNavBlurRadius,
            range = 0f..32f,
            onValueChange = onBottomNavBlurRadiusChange,
        )
    }
}
