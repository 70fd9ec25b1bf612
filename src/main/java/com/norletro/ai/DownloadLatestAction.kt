/*
 * Wraps the update view model's download request as a no-argument callback.
 */
package com.norletro.ai

import com.norletro.ai.update.AppUpdateViewModel

class DownloadLatestAction(
    private val viewModel: AppUpdateViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadLatest()
    }
}
