/*
 * Lists three bottom-label choices. Each one is marked selected when state.bottomLabelStyle equals
 * its key string, and a tap passes that key to the caller's callback.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState

@Composable
internal fun ColumnScope.BottomLabelStyleOptions(
    state: AiChatUiState,
    onBottomLabelStyleChange: (String) -> Unit
) {
    // Each click lambda is remembered with the callback as its key, so the same instance is reused
    // across recompositions until the caller supplies a new callback.
    SettingsOption(
        stringResource(R.string.no_text),
        state.bottomLabelStyle == "none",
        onClick = remember(onBottomLabelStyleChange) { { onBottomLabelStyleChange("none") } }
    )
    SettingsOption(
        stringResource(R.string.active_only_text),
        state.bottomLabelStyle == "activeOnly",
        onClick = remember(onBottomLabelStyleChange) { { onBottomLabelStyleChange("activeOnly") } }
    )
    SettingsOption(
        stringResource(R.string.show_all_text),
        state.bottomLabelStyle == "full",
        onClick = remember(onBottomLabelStyleChange) { { onBottomLabelStyleChange("full") } }
    )
}
