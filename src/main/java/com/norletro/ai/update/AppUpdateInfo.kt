package com.norletro.ai.update

/**
 * A remote version newer than the installed one, as offered in the update dialog.
 */
data class AppUpdateInfo(
    val remoteVersion: String,
    val rawVersion: String,
    val updateContent: String,
    val downloadUrl: String,
    val forceUpdate: Boolean
)
