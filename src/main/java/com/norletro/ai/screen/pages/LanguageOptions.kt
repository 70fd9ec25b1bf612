/*
 * Adds three language rows to the caller's column, for Chinese, English and Russian. A row shows
 * as selected when state.languageCode equals its code exactly, so any other code leaves no row
 * selected. Clicking a row reports that row's fixed code through onLanguageChange.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState

@Composable
internal fun ColumnScope.LanguageOptions(
    state: AiChatUiState,
    onLanguageChange: (String) -> Unit,
) {
    SettingsOption(
        label = stringResource(R.string.language_chinese),
        selected = state.languageCode == "zh",
        onClick = remember(onLanguageChange) { { onLanguageChange("zh") } },
    )
    SettingsOption(
        label = stringResource(R.string.language_english),
        selected = state.languageCode == "en",
        onClick = remember(onLanguageChange) { { onLanguageChange("en") } },
    )
    SettingsOption(
        label = stringResource(R.string.language_russian),
        selected = state.languageCode == "ru",
        onClick = remember(onLanguageChange) { { onLanguageChange("ru") } },
    )
}
