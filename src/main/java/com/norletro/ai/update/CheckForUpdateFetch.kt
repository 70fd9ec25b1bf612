package com.norletro.ai.update

/**
 * Binds the local version so the fetch can run with no arguments.
 */
internal class CheckForUpdateFetch(
    private val model: AppUpdateViewModel,
    private val localVersion: String
) {
    suspend operator fun invoke(): AppUpdateInfo? =
        model.fetchUpdateInfo(localVersion)
}
