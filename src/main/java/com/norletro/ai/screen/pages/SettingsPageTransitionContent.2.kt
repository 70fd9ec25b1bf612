package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.kit.SmoothPageTransition

/**
 * Routes the settings area to one of three root pages by the string in currentPage. It only
 * forwards the callbacks it receives and keeps no state of its own. currentPage is passed as
 * MutableState so the pages can change it directly. The Context is handed only to Main.
 */
@Composable
internal fun SettingsPageTransitionContent(
    padding: PaddingValues,
    currentPage: MutableState<String>,
    state: AiChatUiState,
    onVibrationChange: (Boolean) -> Unit,
    onBottomNavStyleChange: (String) -> Unit,
    onBottomLabelStyleChange: (String) -> Unit,
    onNavigationEffectStyleChange: (String) -> Unit,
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
    onDeleteAllSessions: () -> Unit,
    onOpenModelSelector: () -> Unit,
    mainScrollState: ScrollState,
    activePanel: MutableState<String>,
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
    context: Context,
    onHideAgentHintChange: (Boolean) -> Unit,
    onDanmakuEnabledChange: (Boolean) -> Unit,
    onDanmakuShowSystemChange: (Boolean) -> Unit,
    onDanmakuTextSizeChange: (Float) -> Unit,
    onDanmakuMaxLengthChange: (Int) -> Unit,
    onDanmakuAlphaChange: (Float) -> Unit,
    onDanmakuRowsChange: (Int) -> Unit,
    onDanmakuSpeedChange: (Float) -> Unit,
    onLanguageChange: (String) -> Unit,
    onThemeModeChange: (String) -> Unit,
    styles: List<Pair<String, String>>,
    onColorStyleChange: (String) -> Unit
) {
    // targetState is the raw string, so any value not in SettingsRootPage falls to the else branch
    // below and shows nothing. Adding a page means adding it both here and in the when. The outer
    // padding is applied once here for all three pages.
    SmoothPageTransition(
        targetState = currentPage.value,
        pageOrder = listOf(SettingsRootPage.Main, SettingsRootPage.Advanced, SettingsRootPage.UserInfo),
        modifier = Modifier.fillMaxSize().padding(padding),
        label = "settingsRootPageTransition"
    ) { page ->
            when (page) {
                // Only Main receives currentPage itself, so navigation to Advanced or UserInfo
                // starts from here. Several callbacks are renamed on the way: the drawing-provider
                // and built-in drawing-model callbacks become the image ones, and onApkImported
                // becomes onApkSelected.
                SettingsRootPage.Main -> SettingsMainPage(
                        state = state,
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
                        onSelectImageProvider = onSelectDrawingProvider,
                        onAddImageProvider = onAddDrawingProvider,
                        onRemoveImageProvider = onRemoveDrawingProvider,
                        onUpdateImageProviderFull = onUpdateDrawingProvider,
                        onSelectBuiltInTextModel = onSelectBuiltInTextModel,
                        onSelectBuiltInImageModel = onSelectBuiltInDrawingModel,
                        onProjectFolderSelected = onProjectFolderSelected,
                        onApkSelected = onApkImported,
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

                // Back sets currentPage straight to Main rather than popping a history, so leaving
                // this page always lands on Main. This page gets the vibration, navigation, blur,
                // liquid glass, web search, switch and delete-all callbacks, and none of the
                // provider ones.
                SettingsRootPage.Advanced -> AdvancedSettingsPage(
                        state = state,
                        onBack = { currentPage.value = SettingsRootPage.Main },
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
                        onDeleteAllSessions = onDeleteAllSessions
                    )

                // Back behaves as on Advanced and always returns to Main. onOpenModelSelector is
                // passed only to this page.
                SettingsRootPage.UserInfo -> UserInfoPage(
                        state = state,
                        onBack = { currentPage.value = SettingsRootPage.Main },
                        onOpenModelSelector = onOpenModelSelector
                    )
                else -> Unit
            }
    }
}
