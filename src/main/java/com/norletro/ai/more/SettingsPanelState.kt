/*
 * Chooses which settings panel, API or UI, is shown.
 */
package com.norletro.ai.more

object SettingsPanelState {
    const val API = "api"
    const val UI = "ui"

    fun normalize(panel: String): String {
        return when (panel) {
            API, UI -> panel
            else -> API
        }
    }

    /**
     * Config actions select their own panel; other actions keep the current panel, and an unknown
     * value falls back to API.
     */
    fun panelFor(action: SettingsAssistAction, current: String): String {
        return when (action) {
            SettingsAssistAction.API_CONFIG -> API
            SettingsAssistAction.INTERFACE_CONFIG -> UI
            else -> normalize(current)
        }
    }
}
