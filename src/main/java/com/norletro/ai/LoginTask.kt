/*
 * Logs in with the given username and password plus this device's machine code. On success it
 * saves and publishes the session. On failure only authMessage is set, with fallback text when the
 * error carries no message.
 */
package com.norletro.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.auth.CloudUserSession

class LoginTask(
    private val authClient: CloudAuthClient,
    private val username: String,
    private val password: String,
    private val authContext: Context,
    private val authUser: MutableState<CloudUserSession?>,
    private val authMessage: MutableState<String?>,
    private val authLoading: MutableState<Boolean>
) {
    suspend fun run() {
        val result = runCatching {
            authClient.userLogin(
                username = username,
                password = password,
                machineCode = CloudAuthStore.machineCode(authContext)
            )
        }
        result.onSuccess { user ->
            val userWithCredentials = user.copy(username = username, password = password)
            runCatching { CloudAuthStore.saveUser(userWithCredentials, authContext) }
            authUser.value = userWithCredentials
        }.onFailure { e ->
            authMessage.value = e.message.orEmpty().ifBlank { "登录失败" }
        }
        // Cleared on both outcomes, so callers set it true before calling run.
        authLoading.value = false
    }
}
