/*
 * Binds a local version to the view model's suspend update-info fetch.
 */
package com.norletro.ai.update

internal class CheckForUpdateFetch(
    private val viewModel: AppUpdateViewModel,
    private val localVersion: String
) {
    suspend operator fun invoke(): AppUpdateInfo? =
        viewModel.fetchUpdateInfo(localVersion)
}
