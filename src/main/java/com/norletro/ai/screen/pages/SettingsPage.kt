/*
 * Hosts the settings tab. It remembers which root page and which main-page panel are shown,
 * animates between root pages, and forwards every setting change unchanged to the caller's
 * callbacks. Page changes flow one way: sub-pages write currentPage, an effect reports each new
 * value through onCategorySelected, and a dispose hook resets the page to main when the tab leaves
 * composition. The main page's scroll state is held above the transition, so it outlives page
 * switches. SettingsHero draws the tab's title and the pair of buttons that report the chosen
 * panel through a callback.
 */
package com.norletro.ai.screen.pages

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.SettingsPanel
import com.norletro.ai.screen.kit.SmoothPageTransition

/**
 * The settings tab. It owns the sub-page ("main", "advanced", "userInfo") and the main page's
 * panel ("api", "ui"), reports each sub-page through onCategorySelected, and shows the GPT-5.5
 * activity notice while the state asks for it.
 */
@Composable
fun SettingsPage(
    state: AiChatUiState,
    onVibrationChange: (Boolean) -> Unit,
    onThemeModeChange: (String) -> Unit,
    onColorStyleChange: (String?) -> Unit,
    onBottomNavStyleChange: (String?) -> Unit,
    onBottomLabelStyleChange: (String?) -> Unit,
    onNavigationEffectStyleChange: (String?) -> Unit,
    onBottomNavBlurEnabledChange: (Boolean) -> Unit,
    onBottomNavBlurRadiusChange: (Float) -> Unit,
    onInputBlurEnabledChange: (Boolean) -> Unit,
    onInputBlurRadiusChange: (Float) -> Unit,
    onLiquidGlassIntensityChange: (Float) -> Unit,
    onLiquidGlassTintAlphaChange: (Float) -> Unit,
    onLiquidGlassEdgeAlphaChange: (Float) -> Unit,
    onLiquidGlassSpecularAlphaChange: (Float) -> Unit,
    onLiquidGlassNoiseAlphaChange: (Float) -> Unit,
    onWebSearchEnabledChange: (Boolean) -> Unit,
    onWebSearchProviderChange: (String) -> Unit,
    onMaterialSwitchOutlineCheckedTrackChange: (Boolean) -> Unit,
    onMaterialSwitchScaleChange: (Float) -> Unit,
    onMaterialSwitchCheckedTrackAlphaChange: (Float) -> Unit,
    onMaterialSwitchCheckedDecorationAlphaChange: (Float) -> Unit,
    onMaterialSwitchThumbAlphaChange: (Float) -> Unit,
    onMaterialSwitchUncheckedTrackAlphaChange: (Float) -> Unit,
    onHideAgentHintChange: (Boolean) -> Unit,
    onDanmakuEnabledChange: (Boolean) -> Unit,
    onDanmakuShowSystemChange: (Boolean) -> Unit,
    onDanmakuTextSizeChange: (Float) -> Unit,
    onDanmakuMaxLengthChange: (Int) -> Unit,
    onDanmakuAlphaChange: (Float) -> Unit,
    onDanmakuRowsChange: (Int) -> Unit,
    onDanmakuSpeedChange: (Float) -> Unit,
    onModelSelect: () -> Unit,
    onLanguageChange: (String) -> Unit,
    onSaveSettings: () -> Unit,
    onFullscreenToggle: () -> Unit,
    onSelectProvider: (String) -> Unit,
    onAddProvider: () -> Unit,
    onRemoveProvider: (String) -> Unit,
    onUpdateProviderFull: (String, String, String, String, String) -> Unit,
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
    onApkImported: (String, String?) -> Unit,
    onCategorySelected: (String) -> Unit,
    onSettingsPageReady: () -> Unit,
    onDismissGpt55ActivityDialog: () -> Unit,
    onDeleteAllSessions: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Page keys are Strings, so rememberSaveable can keep them across recreation without a custom
    // saver.
    val currentPage = rememberSaveable { mutableStateOf(SettingsRootPage.Main) }
    // Starts on the API panel. Unlike currentPage, no dispose hook here resets it.
    val activePanel = rememberSaveable { mutableStateOf(SettingsPanel.API) }
    // Created outside the transition, so the same scroll position is handed back when the main
    // page returns from a sub-page.
    val mainScrollState = rememberScrollState()
    // Pairs of a stored style key and its localized label. stringResource needs a composable
    // context, so the list is built here and passed down.
    val styles = listOf(
        "dynamic" to stringResource(R.string.color_dynamic),
        "blue" to stringResource(R.string.color_blue),
        "green" to stringResource(R.string.color_green),
        "teal" to stringResource(R.string.color_teal),
        "purple" to stringResource(R.string.color_purple),
        "orange" to stringResource(R.string.color_orange)
    )
    // Keyed on Unit, so it runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onSettingsPageReady() }
    // This also fires on first composition, so the caller learns the initial page, main or a
    // restored one, without any click.
    LaunchedEffect(currentPage.value) { onCategorySelected(currentPage.value) }
    // Leaving the settings tab returns to the main page and shows the bottom bar again.
    DisposableEffect(Unit) {
        // The reset calls onCategorySelected itself because the LaunchedEffect keyed on
        // currentPage is being disposed too and would not report this last change.
        SettingsSubPageReset { page ->
            currentPage.value = page
            onCategorySelected(page)
        }
    }
    // Back is intercepted only on a sub-page. On the main page it goes to whatever handler sits
    // below.
    BackHandler(enabled = currentPage.value != SettingsRootPage.Main) { currentPage.value = SettingsRootPage.Main }
    Box(modifier) {
        // Every root page key must appear in this list. currentPage and activePanel are passed
        // down as state, so sub-pages change them directly.
        SmoothPageTransition(
            currentPage.value,
            listOf(SettingsRootPage.Main, SettingsRootPage.Advanced, SettingsRootPage.UserInfo),
            label = "settingsRootPageTransition"
        ) { page ->
            SettingsPageTransitionContent(
                page = page,
                state = state,
                onVibrationChange = onVibrationChange,
                onBottomNavStyleChange = onBottomNavStyleChange,
                onBottomLabelStyleChange = onBottomLabelStyleChange,
                onNavigationEffectStyleChange = onNavigationEffectStyleChange,
                onBottomNavBlurEnabledChange = onBottomNavBlurEnabledChange,
                onBottomNavBlurRadiusChange = onBottomNavBlurRadiusChange,
                onInputBlurEnabledChange = onInputBlurEnabledChange,
                onInputBlurRadiusChange = onInputBlurRadiusChange,
                onLiquidGlassIntensityChange = onLiquidGlassIntensityChange,
                onLiquidGlassTintAlphaChange = onLiquidGlassTintAlphaChange,
                onLiquidGlassEdgeAlphaChange = onLiquidGlassEdgeAlphaChange,
                onLiquidGlassSpecularAlphaChange = onLiquidGlassSpecularAlphaChange,
                onLiquidGlassNoiseAlphaChange = onLiquidGlassNoiseAlphaChange,
                onWebSearchEnabledChange = onWebSearchEnabledChange,
                onWebSearchProviderChange = onWebSearchProviderChange,
                onMaterialSwitchOutlineCheckedTrackChange = onMaterialSwitchOutlineCheckedTrackChange,
                onMaterialSwitchScaleChange = onMaterialSwitchScaleChange,
                onMaterialSwitchCheckedTrackAlphaChange = onMaterialSwitchCheckedTrackAlphaChange,
                onMaterialSwitchCheckedDecorationAlphaChange = onMaterialSwitchCheckedDecorationAlphaChange,
                onMaterialSwitchThumbAlphaChange = onMaterialSwitchThumbAlphaChange,
                onMaterialSwitchUncheckedTrackAlphaChange = onMaterialSwitchUncheckedTrackAlphaChange,
                onDeleteAllSessions = onDeleteAllSessions,
                onOpenModelSelector = onModelSelect,
                mainScrollState = mainScrollState,
                currentPage = currentPage,
                activePanel = activePanel,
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
                context = context,
                onHideAgentHintChange = onHideAgentHintChange,
                onDanmakuEnabledChange = onDanmakuEnabledChange,
                onDanmakuShowSystemChange = onDanmakuShowSystemChange,
                onDanmakuTextSizeChange = onDanmakuTextSizeChange,
                onDanmakuMaxLengthChange = onDanmakuMaxLengthChange,
                onDanmakuAlphaChange = onDanmakuAlphaChange,
                onDanmakuRowsChange = onDanmakuRowsChange,
                onDanmakuSpeedChange = onDanmakuSpeedChange,
                onLanguageChange = onLanguageChange,
                onThemeModeChange = onThemeModeChange,
                styles = styles,
                onColorStyleChange = onColorStyleChange
            )
        }
        // Placed after the transition inside the Box, so it draws on top of every page at the
        // top-end corner.
        FullscreenToggleContent(onFullscreenToggle, state.vibrationEnabled, state.isImmersiveMode, Modifier.align(Alignment.TopEnd).padding(8.dp))
    }
    // The dialog follows state alone. Both a tap outside and the close button call the same
    // callback, and the dialog stays until that callback clears the flag in state.
    if (state.gpt55ActivityDialogVisible) {
        AlertDialog(
            onDismissRequest = onDismissGpt55ActivityDialog,
            confirmButton = { TextButton(onClick = onDismissGpt55ActivityDialog) { Text(stringResource(R.string.close)) } },
            text = { Text(state.gpt55ActivityDialogContent) }
        )
    }
}

// Title of the settings tab and the switch between the API and the UI panel.
@Composable
internal fun SettingsHero(panel: String, onPanelChange: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.settings_center_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.settings_center_desc),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(14.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The selected panel is drawn as a filled Button and the other as an outlined one,
            // each taking half the row. Both buttons call onPanelChange, even for the panel
            // already shown, so the caller can receive the same value twice.
            listOf(SettingsPanel.API to R.string.settings_api_title, SettingsPanel.UI to R.string.settings_ui_title).forEach { (key, label) ->
                if (panel == key) {
                    Button({ onPanelChange(key) }, Modifier.weight(1f), shape = RoundedCornerShape(18.dp)) { Text(stringResource(label)) }
                } else {
                    OutlinedButton({ onPanelChange(key) }, Modifier.weight(1f), shape = RoundedCornerShape(18.dp)) { Text(stringResource(label)) }
                }
            }
        }
    }
}
