/*
 * Keeps the last imported APK's URI text, name and report in one private SharedPreferences file.
 * save overwrites all three values, load reads them back as an ImportedApkInfo, and clear wipes
 * the file.
 */
package com.norletro.ai.agent

import android.content.Context

object ImportedApkStore {
    private const val NAME = "imported_apk_state"
    private const val KEY_URI = "uri"
    private const val KEY_NAME = "name"
    private const val KEY_REPORT = "report"

    fun save(context: Context, uriText: String, name: String, report: String) {
        // apply() commits in memory at once and writes to disk in the background, so a load right
        // after save sees the new values.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_URI, uriText)
            .putString(KEY_NAME, name)
            .putString(KEY_REPORT, report)
            .apply()
    }

    fun load(context: Context): ImportedApkInfo {
        val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Missing keys read as empty strings, so before any save or after clear() every field is
        // empty.
        return ImportedApkInfo(
            uriText = prefs.getString(KEY_URI, "").orEmpty(),
            name = prefs.getString(KEY_NAME, "").orEmpty(),
            report = prefs.getString(KEY_REPORT, "").orEmpty(),
        )
    }

    fun clear(context: Context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
