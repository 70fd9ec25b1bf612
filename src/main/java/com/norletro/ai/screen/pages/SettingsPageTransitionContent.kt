package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.kit.SmoothPageTransition

// ==================== 主界面内容 ====================

@Composable
fun AnimatedContentScope.SettingsPageTransitionContent(
    page: String,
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
    currentPage: MutableState<String>,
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
    onProjectFolderSelected: (String, String?) -> Unit,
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
    // Only "advanced" and "userInfo" open subpages; any other value, including "main" set by the
    // back callbacks, renders the main screen. The branch reads page, not currentPage.value, and
    // the callbacks below only write currentPage. The main column scrolls with the caller's
    // mainScrollState, so its offset is kept while a subpage is shown in its place.
    when (page) {
        "advanced" -> {
            // Vibration, blur and bottom navigation style handlers are also passed to
            // SettingsPanelContent, so both screens edit the same settings through the same
            // callbacks. Back only resets currentPage and leaves activePanel as it was, so the
            // main screen reopens on the panel it left.
            AdvancedSettingsPage(
                state = state,
                onBack = { currentPage.value = "main" },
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
                onOpenModelSelector = onOpenModelSelector,
                modifier = Modifier.fillMaxSize()
            )
        }
        "userInfo" -> {
            // This page gets only a back action and no state or settings callbacks.
            UserInfoPage(
                onBack = { currentPage.value = "main" },
                modifier = Modifier.fillMaxSize()
            )
        }
        else -> {
            // 主界面
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(mainScrollState)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Hero
                SettingsHero(
                    panel = activePanel.value,
                    onPanelChange = { activePanel.value = it }
                )

                // Fixed 18dp gap between the hero's panel switcher and the panel content.
                Spacer(modifier = Modifier.height(18.dp))

                // 面板内容
                SmoothPageTransition(
                    activePanel.value,
                    listOf("api", "ui"),
                    label = "settingsPanelTransition"
                ) { panel ->
                    if (panel == "api" || panel == "ui") {
                        // SmoothPageTransition is given "api" and "ui" as its known pages; any
                        // other activePanel value leaves the panel area empty because of this
                        // check. The open callbacks here are the only way from the main screen
                        // into the two subpages, and they switch currentPage, not activePanel.
                        SettingsPanelContent(
                            panel = panel,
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
                        onOpenAdvanced = { currentPage.value = "advanced" },
                        onOpenUserInfo = { currentPage.value = "userInfo" },
                        context = context,
                        onVibrationChange = onVibrationChange,
                        onHideAgentHintChange = onHideAgentHintChange,
                        onDanmakuEnabledChange = onDanmakuEnabledChange,
                        onBottomNavBlurEnabledChange = onBottomNavBlurEnabledChange,
                        onBottomNavBlurRadiusChange = onBottomNavBlurRadiusChange,
                        onInputBlurEnabledChange = onInputBlurEnabledChange,
                        onInputBlurRadiusChange = onInputBlurRadiusChange,
                        onDanmakuShowSystemChange = onDanmakuShowSystemChange,
                        onDanmakuTextSizeChange = onDanmakuTextSizeChange,
                        onDanmakuMaxLengthChange = onDanmakuMaxLengthChange,
                        onDanmakuAlphaChange = onDanmakuAlphaChange,
                        onDanmakuRowsChange = onDanmakuRowsChange,
                        onDanmakuSpeedChange = onDanmakuSpeedChange,
                        onLanguageChange = onLanguageChange,
                        onThemeModeChange = onThemeModeChange,
                        styles = styles,
                        onColorStyleChange = onColorStyleChange,
                        onBottomNavStyleChange = onBottomNavStyleChange,
                        onBottomLabelStyleChange = onBottomLabelStyleChange,
                    )
                }
                }

                // Fixed 110dp of trailing space inside the scrolled column, so the last panel item
                // can scroll 110dp above the bottom edge of the column.
                Spacer(modifier = Modifier.height(110.dp))
            }
        }
    }
}
