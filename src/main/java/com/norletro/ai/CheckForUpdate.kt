/*
 * Starts the update view model's check, passing this build's version name.
 */
package com.norletro.ai

import com.norletro.ai.update.AppUpdateViewModel

/**
 * Starts the periodic update check against the installed version.
 */
internal fun checkForUpdate(updateViewModel: AppUpdateViewModel) {
    updateViewModel.checkForUpdate(BuildConfig.VERSION_NAME)
}
