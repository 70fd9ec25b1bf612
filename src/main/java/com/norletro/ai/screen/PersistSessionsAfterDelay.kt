/*
 * Saves the sidebar sessions through the view model's store, waiting 350 ms first unless immediate
 * is true.
 */
package com.norletro.ai.screen

import kotlinx.coroutines.delay

internal suspend fun persistSessionsAfterDelay(
    immediate: Boolean,
    viewModel: AiChatViewModel,
    sessions: List<SidebarSessionItem>,
) {
    if (!immediate) {
        delay(350)
    }
    viewModel.store.saveSessions(sessions)
}
