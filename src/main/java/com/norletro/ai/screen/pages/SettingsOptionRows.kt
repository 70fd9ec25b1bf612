/*
 * Small composable rows used by the settings screens, plus helpers for the web server settings,
 * the clipboard and system settings screens. Each row is stateless: it shows the value it is given
 * and passes every change to a caller callback, so the caller owns the state and must recompose
 * with the new value before the control moves. The web server config is stored as one JSON string
 * in private shared preferences. loadWebServerSettings falls back to a default config when that
 * entry is missing or won't decode. saveWebServerSettings updates the in-memory state before it
 * writes, so the UI shows the change even before the write finishes.
 */
package com.norletro.ai.screen.pages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.ValueSlider
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.serialization.json.Json

// Rows of the current settings panels and of the advanced list.

@Composable
internal fun SettingsOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable and calls the same onClick as the radio button, so tapping the
    // label selects the option as well.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

// The switch takes its size and alphas from the material switch settings in state.
@Composable
internal fun MaterialSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    state: AiChatUiState
) {
    // Colours come from the current theme and the alphas in state only fade them, so a theme
    // change still reaches the switch.
    val colors = MaterialTheme.colorScheme
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width left after the spacer and the switch, so
        // a long subtitle wraps instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(12.dp))
        // scale only changes how the switch is drawn, not its measured size, so a scale above 1
        // draws over the spacer. One thumb alpha serves both the checked and the unchecked thumb.
        // The checked border is the outline colour only while materialSwitchOutlineCheckedTrack is
        // true and is transparent otherwise. Unchecked border and icon colours keep their
        // SwitchDefaults values.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.scale(state.materialSwitchScale),
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.onPrimary.copy(alpha = state.materialSwitchThumbAlpha),
                checkedTrackColor = colors.primary.copy(alpha = state.materialSwitchCheckedTrackAlpha),
                checkedBorderColor = if (state.materialSwitchOutlineCheckedTrack) colors.outline else Color.Transparent,
                checkedIconColor = colors.primary.copy(alpha = state.materialSwitchCheckedDecorationAlpha),
                uncheckedThumbColor = colors.outline.copy(alpha = state.materialSwitchThumbAlpha),
                uncheckedTrackColor = colors.surfaceVariant.copy(alpha = state.materialSwitchUncheckedTrackAlpha)
            )
        )
    }
}

// Blur radius slider, on the same 0..32 range as the legacy blur sliders.
@Composable
internal fun LiquidGlassSlider(title: String, value: Float, onValueChange: (Float) -> Unit) {
    // Only forwards to ValueSlider with the fixed range, so callers pass and receive raw radius
    // values.
    ValueSlider(title, value, 0f..32f, onValueChange)
}

@Composable
internal fun ColumnScope.SectionTitle(text: String) {
    // This is an extension on ColumnScope, so it can only be called inside a Column. The bottom
    // padding separates it from the section's first row.
    Text(
        text,
        modifier = Modifier.padding(bottom = 10.dp),
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
internal fun AdvancedCardGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // content runs in the panel's ColumnScope, so the caller's items stack below the title. The
    // title's 16dp horizontal padding lines it up with the ListItem rows.
    SettingsGlassPanel(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(title, modifier = Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

@Composable
internal fun AdvancedItem(icon: ImageVector, title: String, description: String, onClick: () -> Unit) {
    // The transparent container lets the panel behind show through. The icon has no content
    // description, so only the texts describe the item.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(description) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

@Composable
internal fun NumberItem(title: String, value: String, onValueChange: (String) -> Unit) {
    // The text is passed through unparsed. The number keyboard only suggests digits, so callers
    // must still parse the value and handle empty or invalid input.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        label = { Text(title) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}

@Composable
internal fun SwitchItem(title: String, description: String, state: Boolean, onStateChange: (Boolean) -> Unit) {
    // Only the switch reacts to taps. Unlike AdvancedItem, the list item itself is not clickable.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(description) },
        trailingContent = { Switch(checked = state, onCheckedChange = onStateChange) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/**
 * Renaming this file or key leaves any saved config unreachable, and loading then falls back to
 * the defaults.
 */
private const val WebServerPrefs = "web_server_settings"
private const val WebServerKey = "config"

internal fun loadWebServerSettings(context: Context): ReferenceWebServerConfig {
    // Returns the default config when nothing is stored or when the stored JSON fails to decode,
    // because runCatching turns the decode exception into null.
    val text = context.getSharedPreferences(WebServerPrefs, Context.MODE_PRIVATE).getString(WebServerKey, null)
    return text?.let { runCatching { Json.decodeFromString<ReferenceWebServerConfig>(it) }.getOrNull() } ?: ReferenceWebServerConfig()
}

internal fun saveWebServerSettings(
    context: Context,
    config: MutableState<ReferenceWebServerConfig>,
    updated: ReferenceWebServerConfig
) {
    // State is set first so the UI recomposes at once. apply() writes asynchronously and reports
    // no failure back here.
    config.value = updated
    context.getSharedPreferences(WebServerPrefs, Context.MODE_PRIVATE).edit()
        .putString(WebServerKey, Json.encodeToString(updated)).apply()
}

// localhost when only this device may connect, else the device's first non-loopback IPv4 address.
internal fun webServerUrl(config: ReferenceWebServerConfig): String {
    val host = if (config.localhostOnly) "localhost" else runCatching {
        // Only IPv4 addresses qualify, so the host never needs IPv6 brackets in the URL.
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }.getOrNull() ?: "localhost"
    return "http://$host:${config.port}"
}

internal fun copyText(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label comes from a string resource, and the toast is shown only after
    // setPrimaryClip has returned.
    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.clipboard_label), text))
    Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show()
}

internal fun openSystemSettings(context: Context, action: String) {
    // NEW_TASK allows starting from a context that is not an activity. startActivity throws when
    // no app handles the action, so callers must pass an action the device supports.
    context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
