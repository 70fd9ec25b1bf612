/*
 * Restores a saved cloud session at startup. It loads the stored user and re-authenticates, either
 * by logging in with the saved credentials or by a heartbeat followed by a user-info fetch. It
 * then writes the merged session back to storage and into authUser. authChecked becomes true on
 * every path, so observers can tell the check has finished.
 */
package com.norletro.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.auth.CloudUserSession

class AutoLoginTask(
    private val authContext: Context,
    private val authClient: CloudAuthClient,
    private val authUser: MutableState<CloudUserSession?>,
    private val authMessage: MutableState<String?>,
    private val authChecked: MutableState<Boolean>
) {
    suspend fun run() {
        val saved = CloudAuthStore.loadUser(authContext)

        // With no saved user there is nothing to restore, so only the checked flag is raised.
        if (saved == null) {
            authChecked.value = true
            return
        }

        // A blank stored machine code falls back to the one CloudAuthStore derives from the
        // context.
        val machineCode = saved.machineCode.ifBlank {
            CloudAuthStore.machineCode(authContext)
        }

        // Client exceptions, including the failed-heartbeat exception below, are captured and
        // handled in onFailure.
        val result = runCatching {
            if (saved.username.isNotBlank() && saved.password.isNotBlank()) {
                authClient.userLogin(
                    username = saved.username,
                    password = saved.password,
                    machineCode = machineCode
                )
            } else {
                // Without stored credentials, keep the session alive via heartbeat and refresh user info
                val beat = authClient.userHeartbeat(
                    userId = saved.userId,
                    machineCode = machineCode
                )

                if (!beat) {
                    throw IllegalStateException("登录状态已失效")
                }

                // Keeps the stored login time when it is positive; 0 becomes the current time.
                val loginAt = saved.loginAt.takeIf { it > 0L } ?: System.currentTimeMillis()

                authClient.userInfo(
                    userId = saved.userId,
                    machineCode = machineCode,
                    loginAt = loginAt
                ).copy(
                    username = saved.username,
                    password = saved.password
                )
            }
        }

        // Values from the server come first, but blank fields are refilled from the saved record,
        // so stored credentials survive a response without them.
        result.onSuccess { user ->
            val merged = user.copy(
                username = user.username.ifBlank { saved.username },
                password = user.password.ifBlank { saved.password },
                machineCode = user.machineCode.ifBlank { machineCode },
                loginAt = user.loginAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            )

            // A failed save is ignored, and the session is still published.
            runCatching { CloudAuthStore.saveUser(merged, authContext) }
            authUser.value = merged
        }.onFailure {
            authMessage.value = it.message.orEmpty().ifBlank { "自动登录失败，请重新登录" }
            authUser.value = null
        }

        authChecked.value = true
    }
}
