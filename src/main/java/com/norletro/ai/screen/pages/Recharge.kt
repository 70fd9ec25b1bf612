/*
 * Redeems a card number for the current user, refreshes the session, then builds a success message
 * from the result's added hours and deductions; any exception goes to the message state with the
 * error flag set.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudUserSession

/**
 * 使用卡密给当前用户充值。
 *
 * 充值后会刷新云端用户状态。
 */
suspend fun recharge(
    client: CloudAuthClient,
    target: CloudUserSession,
    cardNo: String,
    context: Context,
    sessionState: MutableState<CloudUserSession?>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    rechargeVisibleState: MutableState<Boolean>,
    actionLoadingState: MutableState<String>
) {
    runCatching {
        // The card number is trimmed so surrounding spaces are not sent.
        val result = client.userRecharge(target.userId, cardNo.trim())
        // The refresh runs inside the same runCatching, so an exception from it also takes the
        // failure path.
        refreshCurrentUser(client, context, sessionState, target)
        result
    }.onSuccess { result ->
        messageState.value =
            buildOperationMessage(result.message, result.addedHours, result.deductedFeeCent, result.deductedHours)
        messageIsErrorState.value = false
        rechargeVisibleState.value = false
    }.onFailure { exception ->
        messageState.value = exception.message.orEmpty().ifBlank { "充值失败" }
        messageIsErrorState.value = true
    }
    actionLoadingState.value = ""
}
