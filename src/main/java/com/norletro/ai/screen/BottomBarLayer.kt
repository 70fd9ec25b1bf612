package com.norletro.ai.screen

import androidx.compose.runtime.Composable

/**
 * Holds the bottom navigation under the chat; the bar itself reads the style from state and
 * hides for "none".
 */
@Composable
internal fun BottomBarLayer(state: AiChatUiState, bottomBarContent: @Composable () -> Unit) {
    bottomBarContent()
}
