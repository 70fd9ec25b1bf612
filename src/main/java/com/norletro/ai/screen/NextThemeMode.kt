package com.norletro.ai.screen

import android.content.res.Configuration
import android.content.res.Resources

/**
 * The theme toggle switches to what its label offers, from the theme shown now: light when dark is
 * shown, dark when light is shown. "system" shows what the system's night mode gives.
 */
internal fun nextThemeMode(themeMode: String): String {
    val systemDark = Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    return if (themeMode == "dark" || (themeMode == "system" && systemDark)) "light" else "dark"
}
