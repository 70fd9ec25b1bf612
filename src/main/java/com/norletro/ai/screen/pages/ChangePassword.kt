/*
 * Sends a password change for the given user to the cloud client and, on success, saves a copied
 * session carrying the new password and publishes it to the UI state; any exception becomes an
 * error message instead.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.auth.CloudUserSession

/**
 * 修改云端用户密码。
 *
 * 成功后把新密码写入本地保存的用户信息。
 */
suspend fun changePassword(
    client: CloudAuthClient,
    target: CloudUserSession,
    oldPassword: String,
    newPassword: String,
    context: Context,
    sessionState: MutableState<CloudUserSession?>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    changePasswordVisibleState: MutableState<Boolean>,
    actionLoadingState: MutableState<String>
) {
    runCatching {
        client.userChangePassword(target.userId, oldPassword, newPassword)
    }.onSuccess {
        // The session is copied rather than fetched again, so only the password field changes
        // locally.
        val updated = target.copy(password = newPassword)
        CloudAuthStore.saveUser(updated, context)
        sessionState.value = updated
        messageState.value = "密码已修改"
        messageIsErrorState.value = false
        changePasswordVisibleState.value = false
    }.onFailure { exception ->
        messageState.value = exception.message.orEmpty().ifBlank { "修改密码失败" }
        messageIsErrorState.value = true
    }
    actionLoadingState.value = ""
}
