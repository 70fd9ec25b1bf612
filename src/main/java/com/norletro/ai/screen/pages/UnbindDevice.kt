/*
 * Clears the current user's device binding after password confirmation, refreshes the session, and
 * reports the outcome through the shared message, error-flag, dialog and loading states.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudUserSession

/**
 * 清空当前用户绑定的机器码。
 *
 * 需要输入密码确认；解绑后刷新用户状态。
 */
suspend fun unbindDevice(
    client: CloudAuthClient,
    target: CloudUserSession,
    password: String,
    context: Context,
    sessionState: MutableState<CloudUserSession?>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    unbindDeviceVisibleState: MutableState<Boolean>,
    actionLoadingState: MutableState<String>
) {
    runCatching {
        // Unlike the recharge card number, the password is passed untrimmed.
        val result = client.userUnbindDevice(target.userId, password)
        // The result is kept and returned after the refresh so onSuccess can build its message
        // from it.
        refreshCurrentUser(client, context, sessionState, target)
        result
    }.onSuccess { result ->
        messageState.value =
            buildOperationMessage(result.message, result.addedHours, result.deductedFeeCent, result.deductedHours)
        messageIsErrorState.value = false
        unbindDeviceVisibleState.value = false
    }.onFailure { exception ->
        messageState.value = exception.message.orEmpty().ifBlank { "解绑机器码失败" }
        messageIsErrorState.value = true
    }
    // The loading marker is cleared after either outcome.
    actionLoadingState.value = ""
}
