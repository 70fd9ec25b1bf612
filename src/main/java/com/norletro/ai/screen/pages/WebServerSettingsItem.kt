/*
 * Renders the web server settings card inside a lazy list and writes each edit back through
 * saveWebServerSettings. The caller supplies every value as a MutableState: config holds the saved
 * settings, while portText, passwordText and passwordVisible hold what the fields show. Each
 * control reads config.value when it composes. On an edit it passes context, config and a copy of
 * config with one field changed to saveWebServerSettings. The port and password fields keep their
 * own text, so a port that is not saved still stays visible while the user types.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import me.quanebex.hugeicons.HugeIcons
import me.quanebex.hugeicons.stroke.GlobalSearch
import me.quanebex.hugeicons.stroke.ServerStack01
import me.quanebex.hugeicons.stroke.View
import me.quanebex.hugeicons.stroke.ViewOff

/**
 * Keeps no state of its own. Reading .value of the MutableState fields passed in during
 * composition makes the card recompose when any of them changes.
 */
internal class WebServerSettingsItem(
    private val context: Context,
    private val portText: MutableState<String>,
    private val config: MutableState<ReferenceWebServerConfig>,
    private val passwordText: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        AdvancedCardGroup("Web 服务") {
            // The switch position comes from config.value.localhostOnly, not from local state, so
            // it only moves once config itself holds the new value.
            SwitchItem(
                title = "仅允许本机访问",
                description = "启用后仅监听 localhost",
                state = config.value.localhostOnly,
                onStateChange = {
                    saveWebServerSettings(context, config, config.value.copy(localhostOnly = it))
                },
            )

            // Worked cases: typing "80a80" leaves "8080" in the field and saves port 8080. Typing
            // "70000" keeps that text in the field but saves nothing. Clearing the field makes
            // toIntOrNull return null, so config keeps its previous port.
            NumberItem(
                title = "端口",
                value = portText.value,
                onValueChange = {
                    // Keep at most five digits and only save ports in 1..65535
                    portText.value = it.filter(Char::isDigit).take(5)
                    portText.value.toIntOrNull()
                        ?.takeIf { port -> port in 1..65535 }
                        ?.let { port -> saveWebServerSettings(context, config, config.value.copy(port = port)) }
                },
            )

            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Every keystroke saves the whole text as accessPassword, including an empty
                // string after the field is cleared. passwordText and config are written together
                // here.
                OutlinedTextField(
                    modifier = Modifier.fillMaxWidth(),
                    value = passwordText.value,
                    onValueChange = {
                        passwordText.value = it
                        saveWebServerSettings(context, config, config.value.copy(accessPassword = it))
                    },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = if (passwordVisible.value) {
                        // While passwordVisible is true the text is shown as typed; otherwise
                        // PasswordVisualTransformation masks each character.
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                passwordVisible.value = !passwordVisible.value
                            }
                        ) {
                            // ViewOff is shown while the password is visible and View while it is
                            // masked. The null contentDescription gives the button no
                            // accessibility label.
                            Icon(
                                imageVector = if (passwordVisible.value) {
                                    HugeIcons.ViewOff
                                } else {
                                    HugeIcons.View
                                },
                                contentDescription = null,
                            )
                        }
                    }
                )
            }

            // Both the headline and the supporting text follow config.value.enabled. The address
            // from webServerUrl is shown only while the service is enabled.
            ListItem(
                headlineContent = {
                    Text(
                        text = if (config.value.enabled) "服务已启用" else "服务未启用",
                        fontWeight = FontWeight.Bold,
                    )
                },
                supportingContent = {
                    Text(
                        text = if (config.value.enabled) {
                            // Built from the whole current config, so a saved port change is
                            // reflected here on the next recomposition.
                            webServerUrl(config.value)
                        } else {
                            "开启后会启动 Web 服务"
                        }
                    )
                },
                trailingContent = {
                    Switch(
                        checked = config.value.enabled,
                        onCheckedChange = { enabled ->
                            val updated = config.value.copy(enabled = enabled)
                            saveWebServerSettings(context, config, updated)
                        }
                    )
                },
                colors = ListItemDefaults.colors(
                    containerColor = Color.Transparent
                )
            )

            // The description and the copied text both call webServerUrl on the current config, so
            // they match the status row's address. This item stays available even while the
            // service is off.
            AdvancedItem(
                icon = HugeIcons.ServerStack01,
                title = "复制访问地址",
                description = webServerUrl(config.value),
                onClick = {
                    copyText(context, webServerUrl(config.value))
                },
            )

            // Hands Settings.ACTION_WIRELESS_SETTINGS to openSystemSettings, together with the
            // same context used for saving.
            AdvancedItem(
                icon = HugeIcons.GlobalSearch,
                title = "系统网络设置",
                description = "打开 Android 网络设置",
                onClick = {
                    openSystemSettings(context, Settings.ACTION_WIRELESS_SETTINGS)
                },
            )
        }
    }
}
