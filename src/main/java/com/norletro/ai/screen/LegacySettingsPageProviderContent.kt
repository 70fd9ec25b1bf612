/*
 * Lays out the provider settings panel inside the caller's Column, from top to bottom: a header, a
 * strip of providers, an editor for the active provider, and a row with the model and save
 * buttons. It reads state.providers, state.activeProviderId and state.activeProvider during
 * composition and never changes them itself. Every selection, addition, removal, edit and save
 * goes out through the constructor callbacks, so the caller owns all changes and must supply a new
 * state for the panel to show them.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plug
import com.norletro.ai.R

class LegacySettingsPageProviderContent(
  private val state: AiChatUiState,
  private val onSelectProvider: (String) -> Unit,
  private val onAddProvider: () -> Unit,
  private val onRemoveProvider: (String) -> Unit,
  private val onUpdateProviderFull: (String, String, String, String) -> Unit,
  private val onOpenModelSelector: () -> Unit,
  private val onSaveSettings: () -> Unit,
) {
  @Composable
  fun ColumnScope.Content() {
    HeaderLine(
      icon = Lucide.Plug,
      title = stringResource(R.string.open_config),
      subtitle = stringResource(R.string.settings_api_panel_desc),
    )
    Spacer(Modifier.height(14.dp))
    // The strip gets the whole provider list and the active id, and reports selection, adding and
    // removal back through the three callbacks unchanged.
    ProviderStrip(
      providers = state.providers,
      activeId = state.activeProviderId,
      onSelect = onSelectProvider,
      onAdd = onAddProvider,
      onRemove = onRemoveProvider,
    )
    // When activeProvider is null, the editor and its 12dp spacer above it are both skipped. The
    // button row then sits 12dp below the strip instead of having an editor between them.
    val activeProvider = state.activeProvider
    if (activeProvider != null) {
      Spacer(Modifier.height(12.dp))
      // The four-string update callback is handed to the editor as is, so the editor decides what
      // each argument carries.
      ProviderEditor(
        provider = activeProvider,
        onUpdate = onUpdateProviderFull,
      )
    }
    Spacer(Modifier.height(12.dp))
    // Both buttons use weight(1f), so they split the width left after the 10dp gap equally; e.g.
    // in a 330dp row each gets 160dp.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      OutlinedButton(
        onClick = onOpenModelSelector,
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(18.dp),
        content = { Text(text = stringResource(R.string.select_model)) },
      )
      Button(
        onClick = onSaveSettings,
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(18.dp),
        content = { Text(text = stringResource(R.string.save_settings)) },
      )
    }
  }
}
