/*
 * Declares a fixed, ordered set of six settings assist action constants.
 */
package com.norletro.ai.more

enum class SettingsAssistAction { WORKSPACE, IMAGE_STUDIO, GAME, ROOM_CHAT, API_CONFIG, INTERFACE_CONFIG }
