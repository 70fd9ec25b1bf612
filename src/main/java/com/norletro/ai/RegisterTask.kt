/*
 * Registers a new account with the given details and this device's machine code. On success it
 * saves the returned session and publishes it to authUser. On failure it sets authMessage, using
 * fallback text when the error message is blank.
 */
package com.norletro.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.auth.CloudUserSession

class RegisterTask(
    private val authClient: CloudAuthClient,
    private val username: String,
    private val password: String,
    private val nickname: String,
    private val email: String,
    private val authContext: Context,
    private val authUser: MutableState<CloudUserSession?>,
    private val authMessage: MutableState<String?>,
    private val authLoading: MutableState<Boolean>
) {
    suspend fun run() {
        val result = runCatching {
            authClient.userRegister(
                username = username,
                password = password,
                nickname = nickname,
                email = email,
                machineCode = CloudAuthStore.machineCode(authContext)
            )
        }
        result.onSuccess { user ->
            val userWithCredentials = user.copy(username = username, password = password)
            // A failed save is ignored, and the user is still published.
            runCatching { CloudAuthStore.saveUser(userWithCredentials, authContext) }
            authUser.value = userWithCredentials
        }.onFailure { e ->
            authMessage.value = e.message.orEmpty().ifBlank { "注册失败" }
        }
        // Reset after either outcome, ending the loading state the caller started.
        authLoading.value = false
    }
}
