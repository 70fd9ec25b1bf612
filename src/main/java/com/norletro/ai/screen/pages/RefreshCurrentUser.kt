package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.auth.CloudUserSession

/**
 * 账号操作成功后重新读取云端用户信息。
 *
 * 刷新失败不影响已完成的操作：保留原有用户状态。
 */
suspend fun refreshCurrentUser(
    client: CloudAuthClient,
    context: Context,
    sessionState: MutableState<CloudUserSession?>,
    target: CloudUserSession
) {
    val user = runCatching { client.userInfo(target.userId, target.machineCode, target.loginAt) }.getOrNull() ?: return
    val refreshed = user.copy(username = user.username.ifBlank { target.username }, password = target.password)
    runCatching { CloudAuthStore.saveUser(refreshed, context) }
    sessionState.value = refreshed
}
