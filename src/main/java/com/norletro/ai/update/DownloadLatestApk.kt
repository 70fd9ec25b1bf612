/*
 * Binds one update info to the view model's suspend APK download, returning the file.
 */
package com.norletro.ai.update

import java.io.File

internal class DownloadLatestApk(
    private val viewModel: AppUpdateViewModel,
    private val info: AppUpdateInfo
) {
    suspend operator fun invoke(): File =
        viewModel.downloadApk(info)
}
