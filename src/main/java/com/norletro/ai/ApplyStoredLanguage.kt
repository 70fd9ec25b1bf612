/*
 * Applies the stored language once settings are ready and differ from the activity's current code,
 * recording the code first so a repeated call with the same code returns early.
 */
package com.norletro.ai

import androidx.compose.runtime.State
import com.norletro.ai.screen.AiChatUiState

/**
 * Once the stored settings are read, a language that differs from the one the activity was
 * started with is applied (which recreates the activity).
 */
internal fun applyStoredLanguage(activity: MainActivity, uiState: State<AiChatUiState>) {
    val state = uiState.value
    if (!state.isReady || state.languageCode == activity.appliedLanguageCode) return
    activity.appliedLanguageCode = state.languageCode
    activity.applyLanguage(state.languageCode)
}
