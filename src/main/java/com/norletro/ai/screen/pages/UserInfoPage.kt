/*
 * Shows the saved account and lets the user recharge with a card key, unbind this device or change
 * the password, all from one shared form. The session is read once from CloudAuthStore when the
 * page first composes and is then kept in state. Three visibility flags pick which form shows and
 * which handler a submit runs. The two text fields, the loading marker and the message line are
 * shared by all three actions, so switching forms clears the fields. A submit marks loading before
 * it launches the chosen handler in the page's coroutine scope.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.screen.AiChatUiState
import kotlinx.coroutines.launch

/**
 * The signed-in account: its details, and the forms to recharge with a card key, unbind this
 * device and change the password. Only one form is open at a time.
 */
@Composable
fun UserInfoPage(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    state: AiChatUiState? = null,
    onOpenModelSelector: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember { CloudAuthClient() }
    // Loaded once through remember. The recharge, unbind and password handlers are handed this
    // holder along with the message and loading state.
    val session = remember { mutableStateOf(CloudAuthStore.loadUser(context)) }
    val message = remember { mutableStateOf("") }
    val messageIsError = remember { mutableStateOf(false) }
    // An empty string means idle; any other value disables the submit button and switches its
    // label to the wait text.
    val loading = remember { mutableStateOf("") }
    val rechargeVisible = remember { mutableStateOf(false) }
    val unbindVisible = remember { mutableStateOf(false) }
    val passwordVisible = remember { mutableStateOf(false) }
    // first holds the card key, the unbind password or the old password; second is used only by
    // the password form.
    val first = remember { mutableStateOf("") }
    val second = remember { mutableStateOf("") }
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp)) {
        SettingsSubPageHeader("账户信息", onBack)
        Spacer(Modifier.height(12.dp))
        SettingsGlassPanel {
            val user = session.value
            if (user == null) {
                Text("未登录", style = MaterialTheme.typography.titleMedium)
            } else {
                // A blank nickname falls back to the username as the title.
                Text(user.nickname.ifBlank { user.username }, style = MaterialTheme.typography.titleLarge)
                Text("账号：${user.username}", style = MaterialTheme.typography.bodyMedium)
                Text("VIP 等级：${user.vipLevel}", style = MaterialTheme.typography.bodyMedium)
                Text("VIP 到期：${user.vipExpireAt.ifBlank { "-" }}", style = MaterialTheme.typography.bodyMedium)
                Text("余额：${user.balance}", style = MaterialTheme.typography.bodyMedium)
                Text("机器码：${user.machineCode}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button is paired with its own visibility flag, so one click handler
                    // serves all three.
                    listOf(rechargeVisible to "充值", unbindVisible to "解绑机器码", passwordVisible to "修改密码").forEach { (visible, label) ->
                        OutlinedButton(
                            onClick = {
                                val open = !visible.value
                                rechargeVisible.value = false; unbindVisible.value = false; passwordVisible.value = false
                                visible.value = open; first.value = ""; second.value = ""
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(16.dp)
                        ) { Text(label, maxLines = 1) }
                    }
                }
                if (rechargeVisible.value || unbindVisible.value || passwordVisible.value) {
                    Spacer(Modifier.height(10.dp))
                    // Only the recharge and password flags are passed; the form treats neither
                    // being set as the unbind case.
                    UserActionForm(rechargeVisible, passwordVisible, first, second, loading) {
                        // Set before the launch so the button is disabled at once and a second tap
                        // cannot start another request.
                        loading.value = "busy"
                        scope.launch {
                            // Only one flag is ever true, so exactly one branch runs and the
                            // password change falls to else. user is the non-null account from the
                            // branch above.
                            when {
                                rechargeVisible.value -> recharge(client, user, first.value, context, session, message, messageIsError, rechargeVisible, loading)
                                unbindVisible.value -> unbindDevice(client, user, first.value, context, session, message, messageIsError, unbindVisible, loading)
                                else -> changePassword(client, user, first.value, second.value, context, session, message, messageIsError, passwordVisible, loading)
                            }
                        }
                    }
                }
            }
            // Sits outside the user check, so the message still shows when no session is loaded.
            if (message.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(message.value, color = if (messageIsError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(110.dp))
    }
}

// Card key for a recharge, the password for an unbind, or the old and new password.
@Composable
private fun UserActionForm(
    rechargeVisible: MutableState<Boolean>,
    passwordVisible: MutableState<Boolean>,
    first: MutableState<String>,
    second: MutableState<String>,
    loading: MutableState<String>,
    onSubmit: () -> Unit
) {
    // Recharge asks for the card key, the password form for the old password, and the unbind form
    // for the current password.
    val firstLabel = if (rechargeVisible.value) stringResource(R.string.card_key) else if (passwordVisible.value) "原密码" else "密码"
    OutlinedTextField(
        first.value, { first.value = it }, Modifier.fillMaxWidth(), label = { Text(firstLabel) }, singleLine = true,
        visualTransformation = if (rechargeVisible.value) VisualTransformation.None else PasswordVisualTransformation()
    )
    if (passwordVisible.value) {
        OutlinedTextField(second.value, { second.value = it }, Modifier.fillMaxWidth(), label = { Text("新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
    }
    Spacer(Modifier.height(8.dp))
    // Enabled only while idle and with a non-blank first field; the second field is not checked
    // here.
    Button(onSubmit, Modifier.fillMaxWidth(), enabled = loading.value.isEmpty() && first.value.isNotBlank(), shape = RoundedCornerShape(16.dp)) {
        Text(stringResource(if (loading.value.isEmpty()) R.string.save else R.string.please_wait))
    }
}
