/*
 * Holds one settings-assist row: display text, an icon and its action.
 */
package com.norletro.ai.more

data class SettingsAssistEntry(
    val title: String,
    val subtitle: String,
    val icon: MoreSettingsIcon,
    val action: SettingsAssistAction
)
