/*
 * Holds the string keys that identify the two settings panels.
 */
package com.norletro.ai.screen

internal object SettingsPanel {
    const val API = "api"
    const val UI = "ui"
}
