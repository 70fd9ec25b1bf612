/*
 * Turns one download progress snapshot into a Downloading state and writes it into the view
 * model's UI state flow, with a fixed status message.
 */
package com.norletro.ai.update

import kotlinx.coroutines.flow.update

internal class PublishProgressAction(
    private val totalBytes: Long?,
    private val viewModel: AppUpdateViewModel,
    private val downloadedBytes: Long,
    private val remoteVersion: String,
    private val downloadUrl: String
) {
    operator fun invoke() {
        // Percent is null when the total is unknown; for example, 512 of 2048 bytes gives 25,
        // stored below as progress 0.25.
        val percent = totalBytes?.let { (downloadedBytes * 100L / it).toInt().coerceIn(0, 100) }
        // The update call swaps the whole state atomically, so only the download state and message
        // change.
        viewModel._uiState.update {
            it.copy(
                downloadState = AppUpdateDownloadState.Downloading(
                    progress = percent?.let { it / 100f },
                    downloadedBytes = downloadedBytes,
                    totalBytes = totalBytes,
                    remoteVersion = remoteVersion,
                    downloadUrl = downloadUrl
                ),
                statusMessage = "正在下载最新版"
            )
        }
    }
}
