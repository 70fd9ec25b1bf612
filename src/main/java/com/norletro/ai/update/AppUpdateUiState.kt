package com.norletro.ai.update

/**
 * The update dialog's state; info is null while no newer version is known.
 */
data class AppUpdateUiState(
    val checking: Boolean = false,
    val visible: Boolean = false,
    val info: AppUpdateInfo? = null,
    val downloadState: AppUpdateDownloadState = AppUpdateDownloadState.Idle,
    val statusMessage: String = "",
    val lastCheckedAt: Long = 0L,
    val errorMessage: String = ""
)
