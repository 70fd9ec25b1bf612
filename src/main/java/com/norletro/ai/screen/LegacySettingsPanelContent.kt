/*
 * Renders one of two settings layouts inside an animated content scope, choosing between them by a
 * panel key. The class keeps the UI state, every change callback, a set of MutableState holders
 * and two activity result launchers, and passes each group unchanged to the section that needs it.
 * Each section sits in its own SettingsGlassPanel, and the sections stack in a Column spaced 16 dp
 * apart, so their order in the code is their order on screen. Because everything is only
 * forwarded, all reading and writing of these values happens in the sections or in whoever built
 * this object.
 */
package com.norletro.ai.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.norletro.ai.screen.pages.SettingsGlassPanel

/**
 * Being private at top level, the class is visible only within this file. The MutableState holders
 * are shared by reference with their creator, so a write made through a section is seen by that
 * owner as well. The launchers are handed to the workspace section as they are, and this class
 * never launches them itself.
 */
private class LegacySettingsPanelContent(
    private val state: AiChatUiState,
    private val onSelectProvider: (String) -> Unit,
    private val onAddProvider: () -> Unit,
    private val onRemoveProvider: (String) -> Unit,
    private val onUpdateProviderFull: (String, String, String, String) -> Unit,
    private val onOpenModelSelector: () -> Unit,
    private val onSaveSettings: () -> Unit,
    private val temperatureState: MutableState<Float>,
    private val onTemperatureChange: (Float) -> Unit,
    private val maxTokensState: MutableState<Float>,
    private val onMaxTokensChange: (Int) -> Unit,
    private val maxRoundsState: MutableState<Float>,
    private val onMaxContextRoundsChange: (Int) -> Unit,
    private val folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val apkLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val onVibrationChange: (Boolean) -> Unit,
    private val onThemeModeChange: (String) -> Unit,
    private val onColorStyleChange: (String) -> Unit,
    private val onLanguageChange: (String) -> Unit,
    private val onBottomNavBlurEnabledChange: (Boolean) -> Unit,
    private val onBottomNavBlurRadiusChange: (Float) -> Unit,
    private val onBottomNavStyleChange: (String) -> Unit,
    private val onBottomLabelStyleChange: (String) -> Unit,
    private val onNavigationEffectStyleChange: (String) -> Unit,
    private val onInputBlurEnabledChange: (Boolean) -> Unit,
    private val onInputBlurRadiusChange: (Float) -> Unit,
    private val onLiquidGlassIntensityChange: (Float) -> Unit,
    private val onLiquidGlassTintAlphaChange: (Float) -> Unit,
    private val onLiquidGlassEdgeAlphaChange: (Float) -> Unit,
    private val onLiquidGlassSpecularAlphaChange: (Float) -> Unit,
    private val onLiquidGlassNoiseAlphaChange: (Float) -> Unit,
    private val onWebSearchEnabledChange: (Boolean) -> Unit,
    private val onWebSearchProviderChange: (String) -> Unit,
    private val outlineCheckedTrackState: MutableState<Boolean>,
    private val onMaterialSwitchOutlineCheckedTrackChange: (Boolean) -> Unit,
    private val materialSwitchScaleState: MutableState<Float>,
    private val onMaterialSwitchScaleChange: (Float) -> Unit,
    private val checkedTrackAlphaState: MutableState<Float>,
    private val onMaterialSwitchCheckedTrackAlphaChange: (Float) -> Unit,
    private val checkedDecorationAlphaState: MutableState<Float>,
    private val onMaterialSwitchCheckedDecorationAlphaChange: (Float) -> Unit,
    private val thumbAlphaState: MutableState<Float>,
    private val onMaterialSwitchThumbAlphaChange: (Float) -> Unit,
    private val uncheckedTrackAlphaState: MutableState<Float>,
    private val onMaterialSwitchUncheckedTrackAlphaChange: (Float) -> Unit
) {
    // The "api" panel shows provider and request settings; any other panel shows the general settings.
    @Composable
    operator fun AnimatedContentScope.invoke(panel: String) {
        // The comparison is exact and case-sensitive: "api" selects the first layout, while "API",
        // an empty string or a key such as "general" falls through to the else branch and shows
        // its five panels.
        if (panel == "api") {
            // Three panels separated by 16 dp leave two gaps, so this layout adds 32 dp of spacing
            // in total.
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                SettingsGlassPanel {
                    // The section object is built with the state and six callbacks, and its
                    // Content is then called with that object as receiver through with.
                    // onUpdateProviderFull takes four strings, and their meaning is set by this
                    // section.
                    with(LegacySettingsPageProviderContent(
                        state = state,
                        onSelectProvider = onSelectProvider,
                        onAddProvider = onAddProvider,
                        onRemoveProvider = onRemoveProvider,
                        onUpdateProviderFull = onUpdateProviderFull,
                        onOpenModelSelector = onOpenModelSelector,
                        onSaveSettings = onSaveSettings
                    )) { Content() }
                }
                // This section receives three MutableState holders and no state, so temperature,
                // tokens and rounds come from the holders passed in.
                SettingsGlassPanel {
                    // maxTokensState and maxRoundsState hold Float while their callbacks take Int.
                    // Both are passed through unchanged, so any rounding between the two happens
                    // inside SettingsSlidersContent.
                    with(SettingsSlidersContent(
                        temperature = temperatureState,
                        onTemperatureChange = onTemperatureChange,
                        maxTokens = maxTokensState,
                        onMaxTokensChange = onMaxTokensChange,
                        maxRounds = maxRoundsState,
                        onMaxContextRoundsChange = onMaxContextRoundsChange
                    )) { Content() }
                }
                SettingsGlassPanel {
                    // Any picking started here goes through the two launchers, and each result is
                    // delivered to the callback given where that launcher was registered, not to
                    // this class.
                    with(SettingsWorkspaceContent(
                        state = state,
                        folderLauncher = folderLauncher,
                        apkLauncher = apkLauncher
                    )) { Content() }
                }
            }
        } else {
            // Five panels separated by 16 dp leave four gaps, so this layout adds 64 dp of spacing
            // in total.
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                SettingsGlassPanel {
                    // This panel is called directly with the state and four callbacks, with no
                    // with block and no trailing invoke, unlike the sections around it.
                    LegacySettingsGlassPanel(
                        state = state,
                        onVibrationChange = onVibrationChange,
                        onThemeModeChange = onThemeModeChange,
                        onColorStyleChange = onColorStyleChange,
                        onLanguageChange = onLanguageChange
                    )
                }
                SettingsGlassPanel {
                    // The value built here is run at once by the trailing (); without those
                    // parentheses it would be created but never drawn, so the panel would not
                    // appear.
                    LegacyBottomNavSettingsPanel(
                        state = state,
                        onBottomNavBlurEnabledChange = onBottomNavBlurEnabledChange,
                        onBottomNavBlurRadiusChange = onBottomNavBlurRadiusChange,
                        onBottomNavStyleChange = onBottomNavStyleChange,
                        onBottomLabelStyleChange = onBottomLabelStyleChange,
                        onNavigationEffectStyleChange = onNavigationEffectStyleChange
                    )()
                }
                SettingsGlassPanel {
                    // Seven callbacks are forwarded: two for the input blur and five for the
                    // liquid glass values. Like the bottom navigation panel, the result is drawn
                    // only through the trailing ().
                    LegacyInputGlassSettingsPanel(
                        state = state,
                        onInputBlurEnabledChange = onInputBlurEnabledChange,
                        onInputBlurRadiusChange = onInputBlurRadiusChange,
                        onLiquidGlassIntensityChange = onLiquidGlassIntensityChange,
                        onLiquidGlassTintAlphaChange = onLiquidGlassTintAlphaChange,
                        onLiquidGlassEdgeAlphaChange = onLiquidGlassEdgeAlphaChange,
                        onLiquidGlassSpecularAlphaChange = onLiquidGlassSpecularAlphaChange,
                        onLiquidGlassNoiseAlphaChange = onLiquidGlassNoiseAlphaChange
                    )()
                }
                SettingsGlassPanel {
                    // Only the enabled flag and provider callbacks go in here, along with the
                    // shared state, and the trailing () again runs the built value.
                    LegacyWebSearchSettingsPanel(
                        state = state,
                        onWebSearchEnabledChange = onWebSearchEnabledChange,
                        onWebSearchProviderChange = onWebSearchProviderChange
                    )()
                }
                SettingsGlassPanel {
                    // This is the only section in the general layout that takes MutableState
                    // holders. It gets six, each paired with its change callback, and it receives
                    // no state.
                    GeneralMaterialSwitchSettings(
                        outlineCheckedTrackState = outlineCheckedTrackState,
                        onMaterialSwitchOutlineCheckedTrackChange = onMaterialSwitchOutlineCheckedTrackChange,
                        materialSwitchScaleState = materialSwitchScaleState,
                        onMaterialSwitchScaleChange = onMaterialSwitchScaleChange,
                        checkedTrackAlphaState = checkedTrackAlphaState,
                        onMaterialSwitchCheckedTrackAlphaChange = onMaterialSwitchCheckedTrackAlphaChange,
                        checkedDecorationAlphaState = checkedDecorationAlphaState,
                        onMaterialSwitchCheckedDecorationAlphaChange = onMaterialSwitchCheckedDecorationAlphaChange,
                        thumbAlphaState = thumbAlphaState,
                        onMaterialSwitchThumbAlphaChange = onMaterialSwitchThumbAlphaChange,
                        uncheckedTrackAlphaState = uncheckedTrackAlphaState,
                        onMaterialSwitchUncheckedTrackAlphaChange = onMaterialSwitchUncheckedTrackAlphaChange
                    )
                }
            }
        }
    }
}
