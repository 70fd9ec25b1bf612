package com.norletro.ai.screen

/**
 * The theme toggle switches to what its label offers, from the theme shown now: light when dark is
 * shown, dark when light is shown. "system" shows what the system's night mode gives.
 */
internal fun nextThemeMode(themeMode: String, systemDark: Boolean): String =
    if (themeMode == "dark" || (themeMode == "system" && systemDark)) "light" else "dark"
