/*
 * Offers three bottom navigation styles keyed none, m3 and capsule. An option is selected only
 * when state.bottomNavStyle matches its key exactly, so any other stored value leaves none
 * selected.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState

@Composable
internal fun ColumnScope.BottomNavStyleOptions(
    state: AiChatUiState,
    onBottomNavStyleChange: (String) -> Unit
) {
    // The none key backs the off choice, and tapping sends it to onBottomNavStyleChange. This
    // composable never changes the state itself.
    SettingsOption(
        stringResource(R.string.off),
        state.bottomNavStyle == "none",
        onClick = remember(onBottomNavStyleChange) { { onBottomNavStyleChange("none") } }
    )
    SettingsOption(
        stringResource(R.string.m3_style),
        state.bottomNavStyle == "m3",
        onClick = remember(onBottomNavStyleChange) { { onBottomNavStyleChange("m3") } }
    )
    SettingsOption(
        stringResource(R.string.capsule_style),
        state.bottomNavStyle == "capsule",
        onClick = remember(onBottomNavStyleChange) { { onBottomNavStyleChange("capsule") } }
    )
}
