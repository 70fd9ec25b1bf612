/*
 * Builds two fixed lists of menu entries, each pairing a title and subtitle read from the
 * context's string resources with an icon and an action value. The strings are read again on every
 * call, so each list reflects the resources of the context passed in. Neither function keeps
 * state, so they can be called in any order.
 */
package com.norletro.ai.more

import android.content.Context
import com.norletro.ai.R

object MainSettingsAssistant {
    /**
     * Returns exactly two entries, game first and then room chat; callers get this list order as
     * given.
     */
    fun integratedFeatureEntries(context: Context): List<SettingsAssistEntry> {
        return listOf(
            SettingsAssistEntry(
                title = context.getString(R.string.ai_game_title),
                subtitle = context.getString(R.string.ai_game_subtitle),
                icon = MoreSettingsIcons.playCircle,
                action = SettingsAssistAction.GAME
            ),
            SettingsAssistEntry(
                title = context.getString(R.string.multiplayer_chat_title),
                subtitle = context.getString(R.string.multiplayer_chat_subtitle),
                icon = MoreSettingsIcons.message,
                action = SettingsAssistAction.ROOM_CHAT
            )
        )
    }

    /**
     * Returns exactly two entries, API configuration first and then interface configuration.
     */
    fun settingsEntries(context: Context): List<SettingsAssistEntry> {
        return listOf(
            SettingsAssistEntry(
                title = context.getString(R.string.settings_api_title),
                subtitle = context.getString(R.string.settings_api_subtitle),
                icon = MoreSettingsIcons.provider,
                action = SettingsAssistAction.API_CONFIG
            ),
            SettingsAssistEntry(
                title = context.getString(R.string.settings_ui_title),
                subtitle = context.getString(R.string.settings_ui_subtitle),
                icon = MoreSettingsIcons.preferences,
                action = SettingsAssistAction.INTERFACE_CONFIG
            )
        )
    }
}
