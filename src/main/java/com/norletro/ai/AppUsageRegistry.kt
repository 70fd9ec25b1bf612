/*
 * Records app launches in private preferences: touch stores the current time and adds one to an
 * open counter, and launchCount reads that counter, returning 0 before the first touch.
 */
package com.norletro.ai

import android.content.Context

object AppUsageRegistry {
    private const val PREFS = "app_usage_registry"
    private const val KEY_LAST_OPENED_AT = "last_opened_at"
    private const val KEY_OPEN_COUNT = "open_count"

    fun touch(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each call adds one, so every onCreate, a recreate included, counts as an open.
        prefs.edit()
            .putLong(KEY_LAST_OPENED_AT, System.currentTimeMillis())
            .putInt(KEY_OPEN_COUNT, prefs.getInt(KEY_OPEN_COUNT, 0) + 1)
            .apply()
    }

    fun launchCount(context: Context): Int {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_OPEN_COUNT, 0)
    }
}
