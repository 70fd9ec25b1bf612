/*
 * Sidebar state: the session list, the selected session id and the vibration flag, empty by
 * default.
 */
package com.norletro.ai.screen

data class SidebarUiState(
    val sessions: List<SidebarSessionItem> = emptyList(),
    val currentSessionId: String = "",
    val vibrationEnabled: Boolean = false,
)
