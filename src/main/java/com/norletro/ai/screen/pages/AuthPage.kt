/*
 * Renders a combined login and registration screen, with every field value and the current mode
 * held in local `remember` state inside `AuthPage`. That state is not `rememberSaveable`, so it is
 * lost on configuration changes. The caller supplies `loading` and `message` and receives the
 * trimmed input through `onLogin` or `onRegister`. The private helpers `AuthTab`, `AuthField` and
 * `AgreementRow` hold no state of their own: each takes a value plus a callback and reports
 * changes back to `AuthPage`. Switching tabs only flips `register`, so text typed in either mode
 * survives the switch and reappears when the user returns.
 */
package com.norletro.ai.screen.pages

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.withStyle

@Composable
fun AuthPage(
    loading: Boolean,
    message: String,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Drives four things at once: which tab is highlighted, which form variant `AnimatedContent`
    // shows, the button label, and whether the button calls `onRegister` or `onLogin`.
    var register by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    // One flag serves both the password and the confirm field, so revealing one reveals the other.
    var showPassword by remember { mutableStateOf(false) }
    // Login needs a non-blank username and password and no request in flight. Register also needs
    // a nickname, an exact match between the confirm field and the password, and the agreement box
    // ticked; email is never checked. For example, username " bob ", password "x" in login mode
    // enables the button. The blank checks run on untrimmed text, but the password is later sent
    // untrimmed, so "  " is rejected while " a " is sent as is.
    val canSubmit = username.isNotBlank() &&
            password.isNotBlank() &&
            !loading &&
            (!register || (nickname.isNotBlank() && confirmPassword == password && agreed))

    // The full-screen gradient runs from a translucent primary container, through the surface
    // colour, to a translucent secondary container behind all content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f),
                        MaterialTheme.colorScheme.surface,
                        MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.32f)
                    )
                )
            )
    ) {
        // Scrolling is applied before padding, so the padding scrolls with the content. This keeps
        // the taller register form and the submit button reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Surface(
                modifier = Modifier.size(98.dp),
                shape = RoundedCornerShape(30.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                tonalElevation = 8.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = "DP",
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.headlineMedium
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            Text(
                text = "Welcome to",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                text = "NorleTro",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.displaySmall
            )
            AnimatedContent(
                targetState = register,
                transitionSpec = {
                    fadeIn(animationSpec = tween(durationMillis = 180)) togetherWith
                            fadeOut(animationSpec = tween(durationMillis = 120))
                },
                label = "auth_subtitle"
            ) { authRegister ->
            }
            Spacer(Modifier.height(34.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                // Both tabs take `weight(1f)`, so they split the row evenly regardless of label
                // length. The 4.dp padding leaves a rim of the track colour around the selected
                // tab.
                Row(Modifier.padding(4.dp)) {
                    AuthTab(
                        text = "登录",
                        selected = !register,
                        modifier = Modifier.weight(1f),
                        onClick = { register = false }
                    )
                    AuthTab(
                        text = "注册",
                        selected = register,
                        modifier = Modifier.weight(1f),
                        onClick = { register = true }
                    )
                }
            }
            Spacer(Modifier.height(28.dp))
            // Direction depends on the mode being entered. Going to register, the new form enters
            // from the right by a fifth of the width while the old one leaves to the left; going
            // back mirrors this. With a 400 px width, the offset is 400 / 5 = 80 px. Enter
            // animations run slightly longer than exits, so the old form clears first.
            AnimatedContent(
                targetState = register,
                transitionSpec = {
                    if (targetState) {
                        slideInHorizontally(
                            animationSpec = tween(durationMillis = 260),
                            initialOffsetX = { fullWidth -> fullWidth / 5 }
                        ) + fadeIn(animationSpec = tween(durationMillis = 220)) togetherWith
                                slideOutHorizontally(
                                    animationSpec = tween(durationMillis = 220),
                                    targetOffsetX = { fullWidth -> -fullWidth / 5 }
                                ) + fadeOut(animationSpec = tween(durationMillis = 180))
                    } else {
                        slideInHorizontally(
                            animationSpec = tween(durationMillis = 260),
                            initialOffsetX = { fullWidth -> -fullWidth / 5 }
                        ) + fadeIn(animationSpec = tween(durationMillis = 220)) togetherWith
                                slideOutHorizontally(
                                    animationSpec = tween(durationMillis = 220),
                                    targetOffsetX = { fullWidth -> fullWidth / 5 }
                                ) + fadeOut(animationSpec = tween(durationMillis = 180))
                    }
                },
                label = "auth_form"
            ) { authRegister ->
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AuthField(
                        value = username,
                        onValueChange = { username = it },
                        label = "用户名",
                        icon = Icons.Default.AccountCircle
                    )
                    // Branches on `authRegister`, the state handed to this content instance,
                    // rather than on `register`. This lets the outgoing copy keep its own fields
                    // while it animates away.
                    if (authRegister) {
                        Spacer(Modifier.height(14.dp))
                        AuthField(
                            value = nickname,
                            onValueChange = { nickname = it },
                            label = "昵称",
                            icon = Icons.Default.AccountCircle
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // The password is masked whenever `showPassword` is false. The trailing button
                    // flips the flag, and its icon shows the action that a tap will perform.
                    AuthField(
                        value = password,
                        onValueChange = { password = it },
                        label = "密码",
                        icon = Icons.Default.Lock,
                        password = !showPassword,
                        trailing = {
                            IconButton(onClick = { showPassword = !showPassword }) {
                                Icon(
                                    if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                    null
                                )
                            }
                        }
                    )
                    if (authRegister) {
                        Spacer(Modifier.height(14.dp))
                        // This field has no toggle of its own and follows the same `showPassword`
                        // flag as the password field above.
                        AuthField(
                            value = confirmPassword,
                            onValueChange = { confirmPassword = it },
                            label = "确认密码",
                            icon = Icons.Default.Lock,
                            password = !showPassword
                        )
                        Spacer(Modifier.height(14.dp))
                        AuthField(
                            value = email,
                            onValueChange = { email = it },
                            label = "邮箱（选填）",
                            icon = Icons.Default.Code
                        )
                        Spacer(Modifier.height(18.dp))
                        // Ticking the box is one of the register conditions in `canSubmit`. The
                        // value is kept when switching to login, where it is ignored.
                        AgreementRow(
                            agreed = agreed,
                            onAgreedChange = { agreed = it }
                        )
                    }
                }
            }
            // The caller's message is shown in the error colour, and only when it contains
            // non-whitespace text, so an empty or blank string hides it along with its spacer.
            if (message.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(28.dp))
            // Dispatches on the current `register` value at click time. The button is disabled
            // whenever `canSubmit` is false, so neither callback fires with incomplete input.
            Button(
                onClick = {
                    if (register) {
                        // Arguments are passed as username, password, nickname, email. Username,
                        // nickname and email are trimmed; the password is not. An untouched email
                        // field arrives as an empty string.
                        onRegister(username.trim(), password, nickname.trim(), email.trim())
                    } else {
                        onLogin(username.trim(), password)
                    }
                },
                enabled = canSubmit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                // While `loading` is true the label is replaced by a small spinner. `canSubmit` is
                // false at the same time, so the button is also disabled.
                if (loading) {
                    CircularProgressIndicator(
                        Modifier.size(22.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = if (register) "注册  →" else "登录  →",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Animates three properties toward their selected or unselected targets. All three use the same
 * 220 ms tween, so the background, text colour and elevation change in step when `selected` flips.
 */
@Composable
private fun AuthTab(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val background by animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.surface
        } else {
            // The unselected target is fully transparent, so the parent track shows through. The
            // colour animation still has a concrete colour to interpolate toward.
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0f)
        },
        animationSpec = tween(durationMillis = 220),
        label = "auth_tab_background"
    )
    val foreground by animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        animationSpec = tween(durationMillis = 220),
        label = "auth_tab_text"
    )
    val elevation by animateDpAsState(
        targetValue = if (selected) 2.dp else 0.dp,
        animationSpec = tween(durationMillis = 220),
        label = "auth_tab_elevation"
    )
    // The clip uses the same 24.dp shape as the surface, which confines the `TextButton` press
    // ripple to the rounded pill.
    Surface(
        modifier = modifier.clip(RoundedCornerShape(24.dp)),
        shape = RoundedCornerShape(24.dp),
        color = background,
        tonalElevation = elevation,
        shadowElevation = 0.dp
    ) {
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Labels stay on one line and are clipped rather than ellipsized if the tab becomes
            // too narrow.
            Text(
                text,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                color = foreground
            )
        }
    }
}

/**
 * Holds no value itself: the caller owns the text and updates it through `onValueChange`. The
 * `password` flag only changes how the text is displayed, not what is stored or reported.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    trailing: (@Composable () -> Unit)? = null
) {
    // Fixed at 68.dp high and single-line, so every field in the form lines up at the same height.
    // The trailing slot is left empty when `trailing` is null.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = { Icon(icon, null) },
        trailingIcon = trailing,
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(28.dp),
        modifier = modifier
            .fillMaxWidth()
            .height(68.dp)
    )
}

/**
 * Builds a checkbox with a styled agreement sentence beside it. The checkbox is the only control
 * that changes `agreed`.
 */
@Composable
private fun AgreementRow(
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit
) {
    val primary = MaterialTheme.colorScheme.primary
    val normal = MaterialTheme.colorScheme.onSurfaceVariant
    // Alternates two span styles: plain segments use `onSurfaceVariant`, and the two document
    // names use bold primary, captured once above.
    val agreement = buildAnnotatedString {
        withStyle(SpanStyle(color = normal)) { append("我已阅读并同意 ") }
        withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold)) { append("用户协议") }
        withStyle(SpanStyle(color = normal)) { append(" 和 ") }
        // The U+2060 word joiners between characters forbid line breaks inside this name.
        withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold)) { append("隐\u2060私\u2060政\u2060策") }
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Checkbox(checked = agreed, onCheckedChange = onAgreedChange)
        // `weight(1f)` gives the text whatever width the checkbox leaves. With one line, no soft
        // wrap and clip overflow, text that does not fit is cut off at the right edge instead of
        // wrapping.
        Text(
            agreement,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip
        )
    }
}
