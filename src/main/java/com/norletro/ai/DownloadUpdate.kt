/*
 * Reads the current update download state once and, only when it is Downloaded, asks the view
 * model to install the downloaded APK through the given activity.
 */
package com.norletro.ai

import android.app.Activity
import androidx.compose.runtime.State
import com.norletro.ai.update.AppUpdateDownloadState
import com.norletro.ai.update.AppUpdateUiState
import com.norletro.ai.update.AppUpdateViewModel

/**
 * Hands a finished download to the installer; other download states need nothing here.
 */
internal fun downloadUpdate(updateViewModel: AppUpdateViewModel, activity: Activity, updateUiState: State<AppUpdateUiState>) {
    if (updateUiState.value.downloadState is AppUpdateDownloadState.Downloaded) {
        updateViewModel.installDownloadedApk(activity)
    }
}
