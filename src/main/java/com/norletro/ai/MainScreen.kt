/*
 * Decides between the sign-in page and the app content using a session held only in this
 * composable's remembered state, and runs the tasks that fill it. On first composition
 * AutoLoginTask tries stored credentials and sets authChecked; until then AuthPage is shown as
 * loading. Login and registration clear the message, set authLoading and launch a task in the
 * composition's scope that writes the session, message and loading flags back. Each change of the
 * signed-in flag is passed to the announcement view model. Both dialogs draw nothing unless their
 * state carries data and is visible.
 */
package com.norletro.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.norletro.ai.announcement.AnnouncementUiState
import com.norletro.ai.announcement.AnnouncementViewModel
import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudUserSession
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.AiChatViewModel
import com.norletro.ai.screen.pages.AuthPage
import com.norletro.ai.update.AppUpdateDownloadState
import com.norletro.ai.update.AppUpdateUiState
import com.norletro.ai.update.AppUpdateViewModel
import kotlinx.coroutines.launch

/**
 * The root: the sign-in gate (auto-login first, then AuthPage) in front of the main screen, with
 * the update dialog over both and the announcement dialog once signed in.
 */
@Composable
internal fun MainScreen(
    activity: MainActivity,
    uiState: State<AiChatUiState>,
    announcementViewModel: AnnouncementViewModel,
    viewModel: AiChatViewModel,
    updateViewModel: AppUpdateViewModel,
    updateUiState: State<AppUpdateUiState>,
    announcementUiState: State<AnnouncementUiState>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one client and one set of auth holders across recompositions; the tasks below
    // write their results into these same holders.
    val authClient = remember { CloudAuthClient() }
    val authUser = remember { mutableStateOf<CloudUserSession?>(null) }
    val authMessage = remember { mutableStateOf<String?>(null) }
    val authChecked = remember { mutableStateOf(false) }
    val authLoading = remember { mutableStateOf(false) }
    // Recomputed on every recomposition; the whole gate and the announcement effect key hang off
    // this one null check.
    val signedIn = authUser.value != null

    // Keyed on Unit, so auto-login runs once when MainScreen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        AutoLoginTask(context, authClient, authUser, authMessage, authChecked).run()
    }
    // Restarts whenever signedIn changes, including the first composition with false, so the
    // announcement view model receives both values.
    LaunchedEffect(signedIn) {
        announcementViewModel.setAuthenticated(signedIn)
    }

    if (signedIn) {
        activity.AppContent(uiState.value, viewModel, activity.requestedInitialPage())
        AnnouncementDialog(announcementUiState.value, DismissAnnouncementAction(announcementViewModel))
    } else {
        // loading stays true until auto-login has set authChecked, so the form is shown as busy
        // while stored credentials are still being tried.
        AuthPage(
            loading = authLoading.value || !authChecked.value,
            message = authMessage.value.orEmpty(),
            onLogin = { username, password ->
                authLoading.value = true
                authMessage.value = null
                scope.launch { LoginTask(authClient, username, password, context, authUser, authMessage, authLoading).run() }
            },
            onRegister = { username, password, nickname, email ->
                authLoading.value = true
                authMessage.value = null
                scope.launch { RegisterTask(authClient, username, password, nickname, email, context, authUser, authMessage, authLoading).run() }
            },
        )
    }
    // Drawn after either branch, so the update dialog can appear before sign-in as well as over
    // the app.
    UpdateDialog(updateUiState.value, DownloadLatestAction(updateViewModel), DismissUpdateDialogAction(updateViewModel))
}

/**
 * A forced update offers no dismiss button (the view model ignores dismissal then as well).
 */
@Composable
private fun UpdateDialog(state: AppUpdateUiState, onDownload: () -> Unit, onDismiss: () -> Unit) {
    // Without update info nothing is shown, even when visible is set.
    val info = state.info ?: return
    if (!state.visible) return
    val download = state.downloadState
    // For a forced update, back and outside taps are dropped, so the dialog cannot be dismissed
    // that way.
    AlertDialog(
        onDismissRequest = { if (!info.forceUpdate) onDismiss() },
        title = { Text("发现新版本 ${info.rawVersion}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(info.updateContent)
                // A known progress draws a determinate bar; a null progress falls back to an
                // indeterminate one.
                if (download is AppUpdateDownloadState.Downloading) {
                    download.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
                        ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Status priority: a failed download's message, else errorMessage, else
                // statusMessage; e.g. a Failed state hides any errorMessage, and a blank
                // errorMessage lets statusMessage through.
                val status = (download as? AppUpdateDownloadState.Failed)?.message ?: state.errorMessage.ifBlank { state.statusMessage }
                if (status.isNotBlank()) Text(status)
            }
        },
        confirmButton = {
            TextButton(onClick = onDownload, enabled = download !is AppUpdateDownloadState.Downloading) { Text("立即更新") }
        },
        dismissButton = if (info.forceUpdate) null else {
            { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
        },
    )
}

/**
 * An announcement that is not closable has no close button and ignores outside taps.
 */
@Composable
private fun AnnouncementDialog(state: AnnouncementUiState, onDismiss: () -> Unit) {
    // Same gating as UpdateDialog: no config or not visible means no dialog.
    val config = state.config ?: return
    if (!state.visible) return
    // With closable false the confirm slot stays empty and outside taps do nothing, so the dialog
    // stays until its state's visible flag turns false.
    AlertDialog(
        onDismissRequest = { if (config.closable) onDismiss() },
        title = { Text("公告") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(config.content) } },
        confirmButton = {
            if (config.closable) TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
    )
}
