/*
 * Shows the API settings section: a bold title, a short description and then SettingsApiPanel,
 * which receives all seventeen provider, drawing, model, import and generation-parameter callbacks
 * unchanged. The only logic added here is navigation: the panel's advanced and user-info actions
 * write a SettingsRootPage value into currentPageState, a state object the caller owns and reads
 * to decide which settings page to show.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState

/**
 * currentPageState is only written here and never read, so the page switch takes effect wherever
 * the caller observes its value.
 */
@Composable
internal fun ColumnScope.SettingsApiContent(
    state: AiChatUiState,
    onSelectProvider: (String) -> Unit,
    onAddProvider: () -> Unit,
    onRemoveProvider: (String) -> Unit,
    onUpdateProviderFull: (String, String, String, String, String) -> Unit,
    onSaveSettings: () -> Unit,
    onTemperatureChange: (Double) -> Unit,
    onMaxTokensChange: (Int) -> Unit,
    onMaxContextRoundsChange: (Int) -> Unit,
    onSelectDrawingProvider: (String) -> Unit,
    onAddDrawingProvider: () -> Unit,
    onRemoveDrawingProvider: (String) -> Unit,
    onUpdateDrawingProvider: (String, String, String, String, String, String, String) -> Unit,
    onSelectBuiltInTextModel: (String) -> Unit,
    onSelectBuiltInDrawingModel: (String) -> Unit,
    onProjectFolderSelected: (String, String) -> Unit,
    onApkImported: (String, String) -> Unit,
    currentPageState: MutableState<String>,
) {
        // The title and description are plain Text calls in the caller's ColumnScope, so they
        // stack vertically above the panel.
        Text(
            stringResource(R.string.open_config),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(R.string.settings_api_panel_desc),
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // remember without keys builds each navigation lambda once for this composition and
        // captures the currentPageState object passed at that time. Setting its value then
        // recomposes whatever reads that state.
        SettingsApiPanel(
            state = state,
            onSelectProvider = onSelectProvider,
            onAddProvider = onAddProvider,
            onRemoveProvider = onRemoveProvider,
            onUpdateProviderFull = onUpdateProviderFull,
            onSaveSettings = onSaveSettings,
            onTemperatureChange = onTemperatureChange,
            onMaxTokensChange = onMaxTokensChange,
            onMaxContextRoundsChange = onMaxContextRoundsChange,
            onSelectDrawingProvider = onSelectDrawingProvider,
            onAddDrawingProvider = onAddDrawingProvider,
            onRemoveDrawingProvider = onRemoveDrawingProvider,
            onUpdateDrawingProvider = onUpdateDrawingProvider,
            onSelectBuiltInTextModel = onSelectBuiltInTextModel,
            onSelectBuiltInDrawingModel = onSelectBuiltInDrawingModel,
            onProjectFolderSelected = onProjectFolderSelected,
            onApkImported = onApkImported,
            onNavigateToAdvanced = remember { { currentPageState.value = SettingsRootPage.Advanced } },
            onNavigateToUserInfo = remember { { currentPageState.value = SettingsRootPage.UserInfo } },
        )
}
