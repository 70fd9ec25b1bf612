/*
 * Chooses which settings page body to render inside an AnimatedContent transition, by comparing
 * panel with SettingsPanel.API and wrapping the chosen body in SettingsGlassPanel. It holds no
 * state of its own: the shared AiChatUiState and every callback are passed straight through, so
 * each user action reaches the caller's handler unchanged. The API branch gets the provider, model
 * and import callbacks plus currentPage, while the other branch gets context, styles and the
 * feedback, blur, danmaku, language and theme callbacks. As an AnimatedContentScope extension, it
 * can only be called from inside an AnimatedContent content lambda.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.SettingsPanel

// Page content shown by the settings page transition; "api" shows the provider settings, anything else the general ones.
@Composable
internal fun AnimatedContentScope.SettingsPanelContent(
    panel: String,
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
    currentPage: MutableState<String>,
    context: Context,
    onVibrationChange: (Boolean) -> Unit,
    onHideAgentHintChange: (Boolean) -> Unit,
    onDanmakuEnabledChange: (Boolean) -> Unit,
    onBottomNavBlurEnabledChange: (Boolean) -> Unit,
    onBottomNavBlurRadiusChange: (Float) -> Unit,
    onInputBlurEnabledChange: (Boolean) -> Unit,
    onInputBlurRadiusChange: (Float) -> Unit,
    onDanmakuShowSystemChange: (Boolean) -> Unit,
    onDanmakuTextSizeChange: (Float) -> Unit,
    onDanmakuMaxLengthChange: (Int) -> Unit,
    onDanmakuAlphaChange: (Float) -> Unit,
    onDanmakuRowsChange: (Int) -> Unit,
    onDanmakuSpeedChange: (Float) -> Unit,
    onLanguageChange: (String) -> Unit,
    onThemeModeChange: (String) -> Unit,
    styles: List<Pair<String, String>>,
    onColorStyleChange: (String) -> Unit,
    onBottomNavStyleChange: (String) -> Unit,
    onBottomLabelStyleChange: (String) -> Unit
) {
    // This is an exact, case-sensitive string comparison. Any other value, including an empty
    // string or a mistyped key, goes to the else branch.
    if (panel == SettingsPanel.API) {
        // Each branch makes its own SettingsGlassPanel call, so Compose treats the two as separate
        // call sites. When panel changes, remembered state inside one panel is not carried over to
        // the other.
        SettingsGlassPanel {
            // currentPage is handed over as the same MutableState object, renamed
            // currentPageState. Any write the API content makes to it is therefore seen by the
            // caller that owns the page state.
            SettingsApiContent(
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
                currentPageState = currentPage
            )
        }
    } else {
        // The general branch uses the same glass wrapper, so both pages share one outer look and
        // differ only in their inner content.
        SettingsGlassPanel {
            // with() makes the value returned by SettingsGlassPanelContent(...) the receiver, and
            // Content() is then called on it. No remember wraps the call, so the value is built
            // again every time this branch recomposes.
            with(SettingsGlassPanelContent(
                state = state,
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
                onBottomLabelStyleChange = onBottomLabelStyleChange
            )) { Content() }
        }
    }
}
