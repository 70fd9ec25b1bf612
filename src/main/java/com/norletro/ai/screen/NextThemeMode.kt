package com.norletro.ai.screen

/**
 * The theme toggle's cycle: system, light, dark, then system again; an unknown mode starts over.
 */
internal fun nextThemeMode(themeMode: String): String = when (themeMode) {
    "system" -> "light"
    "light" -> "dark"
    else -> "system"
}
