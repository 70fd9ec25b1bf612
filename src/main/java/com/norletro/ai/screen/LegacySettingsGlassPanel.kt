/*
 * Renders appearance and navigation settings from an AiChatUiState snapshot and keeps no state of
 * its own. Each option list pairs a stored key with a localized label and passes it to
 * OptionChips, together with the matching state field and a change callback. Changes therefore
 * leave only through the callbacks, and the panel shows whatever state it is given next. The three
 * bottom-navigation functions emit only the chips and leave any group title to the caller.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Palette
import com.norletro.ai.R

/**
 * Draws the header, then the theme, color and language groups, then the vibration switch, in that
 * fixed order; as a ColumnScope extension it can only be called inside a Column.
 */
@Composable
internal fun ColumnScope.LegacySettingsGlassPanel(
    state: AiChatUiState,
    onVibrationChange: (Boolean) -> Unit,
    onThemeModeChange: (String) -> Unit,
    onColorStyleChange: (String) -> Unit,
    onLanguageChange: (String) -> Unit
) {
    HeaderLine(Lucide.Palette, stringResource(R.string.ui_config), stringResource(R.string.settings_ui_panel_desc))
    Spacer(Modifier.height(14.dp))
    SettingsGroup(stringResource(R.string.theme_mode)) {
        OptionChips(
            listOf("system" to stringResource(R.string.theme_system), "light" to stringResource(R.string.theme_light), "dark" to stringResource(R.string.theme_dark)),
            state.themeMode,
            onThemeModeChange
        )
    }
    SettingsGroup(stringResource(R.string.color_style)) {
        OptionChips(
            listOf(
                "dynamic" to stringResource(R.string.color_dynamic),
                "blue" to stringResource(R.string.color_blue),
                "green" to stringResource(R.string.color_green),
                "teal" to stringResource(R.string.color_teal),
                "purple" to stringResource(R.string.color_purple),
                "orange" to stringResource(R.string.color_orange)
            ),
            state.colorStyle,
            onColorStyleChange
        )
    }
    SettingsGroup(stringResource(R.string.language)) {
        OptionChips(
            listOf("zh" to stringResource(R.string.language_chinese), "en" to stringResource(R.string.language_english), "ru" to stringResource(R.string.language_russian)),
            state.languageCode,
            onLanguageChange
        )
    }
    // Vibration is a Boolean toggle, not a chip list, and it reports the new value through
    // onVibrationChange.
    SwitchRow(stringResource(R.string.vibration_feedback), stringResource(R.string.vibration_feedback_desc), state.vibrationEnabled, onVibrationChange)
}

// Content of the bottom navigation style settings group
@Composable
internal fun ColumnScope.LegacyBottomNavStyleOptions(
    state: AiChatUiState,
    onBottomNavStyleChange: (String) -> Unit
) {
    OptionChips(
        listOf(
            "floating" to stringResource(R.string.m3_style),
            "bar" to stringResource(R.string.capsule_style),
            "pill" to stringResource(R.string.active_only_text)
        ),
        state.bottomNavStyle,
        onBottomNavStyleChange
    )
}

// Content of the bottom label style settings group
@Composable
internal fun ColumnScope.LegacyBottomLabelStyleOptions(
    state: AiChatUiState,
    onBottomLabelStyleChange: (String) -> Unit
) {
    OptionChips(
        listOf(
            "full" to stringResource(R.string.show_all_text),
            "selected" to stringResource(R.string.active_only_text),
            "none" to stringResource(R.string.no_text)
        ),
        state.bottomLabelStyle,
        onBottomLabelStyleChange
    )
}

// Content of the navigation effect style settings group
@Composable
internal fun ColumnScope.LegacyNavigationEffectStyleOptions(
    state: AiChatUiState,
    onNavigationEffectStyleChange: (String) -> Unit
) {
    OptionChips(
        listOf("aura" to "Aura", "comet" to "Comet", "prism" to "Prism"),
        state.navigationEffectStyle,
        onNavigationEffectStyleChange
    )
}
