/*
 * Keeps agent settings in one private preferences file: the tool round limit and two workspace
 * paths. The limit is clamped to 1..64 both when written and when read, so a stored value outside
 * that range still comes back in range, and it defaults to 8. Paths are trimmed on save and read
 * back as an empty string when unset.
 */
package com.norletro.ai.agent

import android.content.Context

object AgentPreferences {
    const val DEFAULT_TOOL_ROUND_LIMIT = 8
    const val MIN_TOOL_ROUND_LIMIT = 1
    const val MAX_TOOL_ROUND_LIMIT = 64

    private const val PREFS_NAME = "norletro_agent_settings"
    private const val KEY_TOOL_ROUND_LIMIT = "tool_round_limit"
    private const val KEY_FOLDER_PATH = "folder_path"
    private const val KEY_APK_PATH = "apk_path"

    fun getToolRoundLimit(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_TOOL_ROUND_LIMIT, DEFAULT_TOOL_ROUND_LIMIT)
            .coerceIn(MIN_TOOL_ROUND_LIMIT, MAX_TOOL_ROUND_LIMIT)
    }

    fun setToolRoundLimit(context: Context, value: Int) {
        // Example: 100 is stored as 64 and 0 as 1.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_TOOL_ROUND_LIMIT, value.coerceIn(MIN_TOOL_ROUND_LIMIT, MAX_TOOL_ROUND_LIMIT))
            .apply()
    }

    fun getFolderPath(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_FOLDER_PATH, "")
            .orEmpty()
    }

    fun getApkPath(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_APK_PATH, "")
            .orEmpty()
    }

    fun saveWorkspacePaths(context: Context, folderPath: String, apkPath: String) {
        // Both paths are written in one edit, so they are saved together.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FOLDER_PATH, folderPath.trim())
            .putString(KEY_APK_PATH, apkPath.trim())
            .apply()
    }
}
