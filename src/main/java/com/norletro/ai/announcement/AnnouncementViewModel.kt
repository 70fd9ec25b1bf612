/*
 * Fetches an announcement config on the IO dispatcher once the user is authenticated, and
 * publishes each step as an immutable state flow. setAuthenticated(true) starts a single loop that
 * retries every five seconds until a fetch succeeds. setAuthenticated(false) cancels that loop and
 * resets the state to defaults. dismiss hides the announcement only when the loaded config allows
 * closing. The authenticated flag and requestJob are shared between these calls and the loop.
 */
package com.norletro.ai.announcement

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AnnouncementViewModel(
    private val client: AnnouncementClient = AnnouncementClient(),
) : ViewModel() {

    private val _uiState = MutableStateFlow(AnnouncementUiState())
    val uiState: StateFlow<AnnouncementUiState> = _uiState.asStateFlow()

    /**
     * Tracks the running loop, so that a second loop is not started and logout can cancel this
     * one.
     */
    private var requestJob: Job? = null
    /**
     * Set before launching so the loop's first check passes, and read again after each fetch.
     */
    private var authenticated = false

    fun setAuthenticated(value: Boolean) {
        if (!value) {
            authenticated = false
            requestJob?.cancel()
            requestJob = null
            // Resetting to defaults clears resolved, so the next login fetches again.
            _uiState.value = AnnouncementUiState()
            return
        }
        authenticated = true
        // A resolved config is never refetched while logged in, and an active loop is reused
        // instead of duplicated.
        if (_uiState.value.resolved || requestJob?.isActive == true) return
        requestJob = viewModelScope.launch {
            try {
                // Keep retrying until the config is resolved or the user logs out
                while (isActive && authenticated && !_uiState.value.resolved) {
                    _uiState.update {
                        it.copy(
                            checking = true,
                            lastAttemptAt = System.currentTimeMillis(),
                            lastError = "",
                        )
                    }
                    try {
                        val config = withContext(Dispatchers.IO) { client.fetch() }
                        // The flag may have flipped during the fetch; breaking keeps the reset
                        // state written by logout.
                        if (!authenticated) break
                        // visible follows config.enabled, so a disabled config still counts as
                        // resolved and ends the loop.
                        _uiState.update {
                            it.copy(
                                checking = false,
                                resolved = true,
                                visible = config.enabled,
                                config = config,
                                lastAttemptAt = System.currentTimeMillis(),
                                lastError = "",
                            )
                        }
                        break
                    } catch (c: CancellationException) {
                        // Rethrown so cancellation ends the coroutine instead of being counted as
                        // a failed attempt below.
                        throw c
                    } catch (t: Throwable) {
                        if (!authenticated) break
                        // Each failure drops any config and counts up; three failed attempts leave
                        // retryCount at 3 and lastError from the third.
                        _uiState.update {
                            it.copy(
                                checking = false,
                                resolved = false,
                                visible = false,
                                config = null,
                                lastAttemptAt = System.currentTimeMillis(),
                                lastError = readableMessage(t),
                                retryCount = it.retryCount + 1,
                            )
                        }
                        // The delay is cancellable, so a logout during the wait ends the loop
                        // before the while condition runs again.
                        delay(RETRY_INTERVAL_MS)
                    }
                }
            } finally {
                // Cleared so a later setAuthenticated(true) can start a new loop, unless a newer
                // loop already took the field.
                if (requestJob === coroutineContext[Job]) requestJob = null
            }
        }
    }

    fun dismiss() {
        // Without a config nothing is shown, and a non-closable config leaves visibility as it is.
        val cfg = _uiState.value.config ?: return
        if (!cfg.closable) return
        _uiState.update { it.copy(visible = false) }
    }

    private fun readableMessage(error: Throwable): String {
        // A null or blank message falls back to a fixed text, so lastError is non-empty after
        // every failure.
        return error.message?.takeIf { it.isNotBlank() } ?: "公告配置读取失败"
    }

    companion object {
        /**
         * Wait between a failed fetch and the next attempt.
         */
        private const val RETRY_INTERVAL_MS = 5_000L
    }
}
