/*
 * Builds the other tab from localized feature entries, a Rain AI panel and a dialog. Two local
 * flags drive it. One replaces the whole page with RoomChatPage until its back callback clears the
 * flag. The other shows the Rain dialog above the scrolling column. Tapping an entry vibrates when
 * that is enabled, then either navigates to the game or opens room chat.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.more.MainSettingsAssistant
import com.norletro.ai.more.SettingsAssistAction
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.LegacyOtherPageRainContent

/** The "other" tab: the integrated feature cards (game, room chat) and the Rain AI card. */
@Composable
fun OtherPage(
    state: AiChatUiState,
    onNavigateToGame: () -> Unit,
    onFullscreenToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The entries are rebuilt only when languageCode changes, so their localized text follows a
    // language switch.
    val entries = remember(state.languageCode) { MainSettingsAssistant.integratedFeatureEntries(context) }
    // Both flags use plain remember, so recreation closes room chat and the dialog.
    val rainDialogVisible = remember { mutableStateOf(false) }
    val roomChatVisible = remember { mutableStateOf(false) }
    // The early return skips the column and the dialog, so room chat takes the page's whole slot
    // and modifier.
    if (roomChatVisible.value) {
        RoomChatPage(onBack = { roomChatVisible.value = false }, modifier = modifier)
        return
    }
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.other), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            FullscreenToggleContent(onFullscreenToggle, state.vibrationEnabled, state.isImmersiveMode)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each entry gets equal weight, so the cards split the row's width evenly.
            entries.forEach { entry ->
                AssistFeatureCard(entry, Modifier.weight(1f)) {
                    vibrateIfEnabled(context, state.vibrationEnabled)
                    // Any action other than GAME opens room chat in place of the page.
                    if (entry.action == SettingsAssistAction.GAME) onNavigateToGame() else roomChatVisible.value = true
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        SettingsGlassPanel {
            // The Rain content's callback only sets the flag. The dialog below then appears on the
            // next recomposition.
            with(LegacyOtherPageRainContent { rainDialogVisible.value = true }) { Content() }
        }
        Spacer(Modifier.height(110.dp))
    }
    // The dialog is composed after the column and outside its scroll, so it does not move with the
    // scroll position.
    if (rainDialogVisible.value) {
        AlertDialog(
            onDismissRequest = { rainDialogVisible.value = false },
            confirmButton = { TextButton(onClick = { rainDialogVisible.value = false }) { Text(stringResource(R.string.rain_ai_known)) } },
            title = { Text(stringResource(R.string.rain_ai_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.rain_ai_desc))
                    // Five capability strings are shown in this fixed order, each prefixed with a
                    // bullet.
                    listOf(R.string.rain_ai_agent_mode, R.string.rain_ai_project_files, R.string.rain_ai_new_project, R.string.rain_ai_concurrent_write, R.string.rain_ai_stream)
                        .forEach { Text("• " + stringResource(it), style = MaterialTheme.typography.bodySmall) }
                }
            }
        )
    }
}
