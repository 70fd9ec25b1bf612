/*
 * Routes the settings screen between three root pages, chosen by a string in the shared
 * currentPage state. On the main page it also switches between the API and UI panels, chosen by
 * the shared activePanel state. There are two entry points: an AnimatedContentScope extension that
 * draws whatever page string its caller passes, and a plain composable that runs its own
 * SmoothPageTransition keyed on currentPage.value. State and setting callbacks pass straight down
 * to the page composables. The only writes made here are back actions that set currentPage to
 * SettingsRootPage.Main and the hero switcher writing activePanel, and each write makes the
 * matching transition recompose.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import com.norletro.ai.screen.SettingsPanel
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
    // The page parameter chooses what is drawn, not currentPage.value, so the caller decides which
    // page string this call renders. The AnimatedContentScope receiver means it can only be called
    // where such a scope is in hand, such as an AnimatedContent content block. Any string other
    // than Advanced or UserInfo falls to the else branch and shows the main page, and that
    // includes Main itself and any unknown value.
    when (page) {
        // In this router only the advanced branch receives the navigation effect, liquid glass,
        // web search, material switch, delete-all-sessions and model selector callbacks. The main
        // page built in the else branch never gets them. Vibration, blur and bottom navigation
        // style callbacks reach both pages.
        SettingsRootPage.Advanced -> {
            // onBack writes SettingsRootPage.Main into the shared currentPage. Because the caller
            // reads that state to pick the page string, the next composition passes Main here and
            // the else branch draws the main page. fillMaxSize makes the advanced page take all
            // the space the caller gives.
            AdvancedSettingsPage(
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
                onDeleteAllSessions = onDeleteAllSessions,
                onOpenModelSelector = onOpenModelSelector,
                modifier = Modifier.fillMaxSize()
            )
        }
        // From this router the user info page gets only a back action and a full-size modifier.
        // Its back action returns to the main page through currentPage, the same way the advanced
        // page's does.
        SettingsRootPage.UserInfo -> {
            // Returning works by writing SettingsRootPage.Main into currentPage. After that write,
            // the next call with Main reaches the else branch below.
            UserInfoPage(
                onBack = { currentPage.value = SettingsRootPage.Main },
                modifier = Modifier.fillMaxSize()
            )
        }
        else -> {
            // 主界面
            SettingsMainPage(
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
                onColorStyleChange = onColorStyleChange,
                onVibrationChange = onVibrationChange,
                onBottomNavBlurEnabledChange = onBottomNavBlurEnabledChange,
                onBottomNavBlurRadiusChange = onBottomNavBlurRadiusChange,
                onInputBlurEnabledChange = onInputBlurEnabledChange,
                onInputBlurRadiusChange = onInputBlurRadiusChange,
                onBottomNavStyleChange = onBottomNavStyleChange,
                onBottomLabelStyleChange = onBottomLabelStyleChange
            )
        }
    }
}


/**
 * The main settings screen: the hero with the panel switcher over the API or UI panel. The
 * callbacks the router in this file does not hand on default to doing nothing.
 */
@Composable
internal fun SettingsMainPage(
    state: AiChatUiState,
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
    onSelectImageProvider: (String) -> Unit,
    onAddImageProvider: () -> Unit,
    onRemoveImageProvider: (String) -> Unit,
    onUpdateImageProviderFull: (String, String, String, String, String, String, String) -> Unit,
    onSelectBuiltInTextModel: (String) -> Unit,
    onSelectBuiltInImageModel: (String) -> Unit,
    onProjectFolderSelected: (String, String) -> Unit,
    onApkSelected: (String, String) -> Unit,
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
    onColorStyleChange: (String) -> Unit,
    onVibrationChange: (Boolean) -> Unit = {},
    onBottomNavBlurEnabledChange: (Boolean) -> Unit = {},
    onBottomNavBlurRadiusChange: (Float) -> Unit = {},
    onInputBlurEnabledChange: (Boolean) -> Unit = {},
    onInputBlurRadiusChange: (Float) -> Unit = {},
    onBottomNavStyleChange: (String) -> Unit = {},
    onBottomLabelStyleChange: (String) -> Unit = {}
) {
    // The caller owns mainScrollState, so the scroll position lives outside this composable and is
    // the same object every time the main page is composed. verticalScroll comes before padding in
    // the chain. The 20 dp side and 12 dp top and bottom padding therefore lies inside the
    // scrolling content and moves with it, rather than staying fixed around the viewport.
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

        // This 18 dp gap between the hero and the panel area sits outside the panel transition
        // below. Only the panel content animates when activePanel changes; the hero and this gap
        // stay where they are.
        Spacer(modifier = Modifier.height(18.dp))

        // 面板内容
        SmoothPageTransition(
            activePanel.value,
            listOf(SettingsPanel.API, SettingsPanel.UI),
            label = "settingsPanelTransition"
        ) { panel ->
            if (panel == SettingsPanel.API || panel == SettingsPanel.UI) {
                // The guard tests the lambda's panel argument, not activePanel.value, so the panel
                // the transition hands over is the one drawn. If activePanel holds any string
                // other than SettingsPanel.API or SettingsPanel.UI, the transition content is
                // empty while the hero still shows that value. The same callbacks travel under
                // different names along this path. For example, onSelectDrawingProvider in the
                // routers becomes onSelectImageProvider in SettingsMainPage and
                // onSelectDrawingProvider again here. onApkImported likewise becomes onApkSelected
                // and then onApkImported. Match them by position in this call, not by the name in
                // the router.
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
                onSelectDrawingProvider = onSelectImageProvider,
                onAddDrawingProvider = onAddImageProvider,
                onRemoveDrawingProvider = onRemoveImageProvider,
                onUpdateDrawingProvider = onUpdateImageProviderFull,
                onSelectBuiltInTextModel = onSelectBuiltInTextModel,
                onSelectBuiltInDrawingModel = onSelectBuiltInImageModel,
                onProjectFolderSelected = onProjectFolderSelected,
                onApkImported = onApkSelected,
                currentPage = currentPage,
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

        // Adds 110 dp of empty space after the panel content inside the scrolling column. The last
        // settings rows can therefore scroll that far above the bottom edge of the viewport.
        Spacer(modifier = Modifier.height(110.dp))
    }
}

/**
 * Router that runs its own transition. It reads currentPage.value as the target page and draws
 * SettingsMainPage, AdvancedSettingsPage or UserInfoPage for the page string the transition passes
 * in. Both subpages go back by setting currentPage to Main, which changes the target and animates
 * back to the main page. The extension router above takes its page from the caller and shows the
 * main page for unknown strings. This one matches only the three known keys and draws nothing for
 * any other string.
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
    // Reading currentPage.value during composition subscribes this call to that state. Any write,
    // from a back action here or from code holding the same MutableState, recomposes with a new
    // targetState. The padding values are applied once to the whole transition, so every root page
    // is inset by the same amount. pageOrder lists the three root page keys in a fixed order:
    // Main, Advanced, then UserInfo.
    SmoothPageTransition(
        targetState = currentPage.value,
        pageOrder = listOf(SettingsRootPage.Main, SettingsRootPage.Advanced, SettingsRootPage.UserInfo),
        modifier = Modifier.fillMaxSize().padding(padding),
        label = "settingsRootPageTransition"
    ) { page ->
            when (page) {
                // The main page is chosen only when the string equals SettingsRootPage.Main. The
                // vibration, blur and bottom navigation style parameters of SettingsMainPage are
                // not given here, so they take the defaults declared on that function. The
                // drawing-provider callbacks are handed on under the image names, and
                // onApkImported is handed on as onApkSelected.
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

                // The advanced page's back action writes SettingsRootPage.Main into currentPage.
                // That changes targetState above, so the transition moves back to the main page.
                // The main page reuses mainScrollState and activePanel, which the caller holds, so
                // it comes back with the scroll position and panel it had before.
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

                // The user info page here receives the UI state and the model selector callback,
                // and its back action returns to Main like the advanced page's does. The else
                // branch after it produces no content: a page string outside the three keys leaves
                // the transition area empty until currentPage is set to a known value.
                SettingsRootPage.UserInfo -> UserInfoPage(
                        state = state,
                        onBack = { currentPage.value = SettingsRootPage.Main },
                        onOpenModelSelector = onOpenModelSelector
                    )
                else -> Unit
            }
    }
}
