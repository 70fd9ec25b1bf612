package com.norletro.ai.screen.pages

/**
 * These strings are compared against currentPage.value.
 */
internal object SettingsRootPage {
    const val Main = "main"
    const val Advanced = "advanced"
    const val UserInfo = "userInfo"
}
