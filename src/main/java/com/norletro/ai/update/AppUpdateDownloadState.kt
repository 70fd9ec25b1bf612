/*
 * Models an update APK download as idle, in progress, finished with its file, or failed with a
 * message. Every state past Idle carries the remote version and download URL it belongs to.
 */
package com.norletro.ai.update

import java.io.File

/**
 * Progress of the APK download; progress is 0..1, or null while the total size is unknown.
 */
sealed class AppUpdateDownloadState {
    object Idle : AppUpdateDownloadState()

    data class Downloading(
        val progress: Float?,
        val downloadedBytes: Long,
        val totalBytes: Long?,
        val remoteVersion: String,
        val downloadUrl: String
    ) : AppUpdateDownloadState()

    data class Downloaded(
        val file: File,
        val installToken: Long,
        val remoteVersion: String,
        val downloadUrl: String
    ) : AppUpdateDownloadState()

    data class Failed(
        val message: String,
        val remoteVersion: String,
        val downloadUrl: String
    ) : AppUpdateDownloadState()
}
