/*
 * Picks the screen composable for a page key and wires it to the callbacks and shared state
 * holders this class is built with. The caller builds one instance with a UI state value, many
 * event callbacks and a few MutableState holders, then calls it as a composable with an
 * AnimatedContentScope and the current page key. "chat" picks a wide or compact layout by the
 * available width, "stats", "drawing" and "settings" go to their own pages, and any other key
 * shows OtherPage. Most callbacks pass straight through, but some are wrapped here so that taps
 * write into the selectedTab, showModelSelector or hideBottomNavForSettings holders.
 */
package com.norletro.ai.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norletro.ai.screen.pages.CompactChatLayout
import com.norletro.ai.screen.pages.DrawingPage
import com.norletro.ai.screen.pages.OtherPage
import com.norletro.ai.screen.pages.SettingsPage
import com.norletro.ai.screen.pages.StatsPage
import com.norletro.ai.screen.pages.WideChatLayout

/**
 * Takes everything the pages need as constructor values, so invoke only needs the scope and the
 * page key. layoutMaxWidth only picks the chat layout. state is both passed to pages and read
 * inside the wrapped callbacks when they run. selectedTab, showModelSelector and
 * hideBottomNavForSettings are the only values this class writes. chatBottomPadding is a State
 * read during composition. bottomBar is drawn only by the compact chat layout.
 */
internal class AiChatScreenPageContent(
    private val layoutMaxWidth: Dp,
    private val state: AiChatUiState,
    private val onInputChange: (String) -> Unit,
    private val onSend: () -> Unit,
    private val onCancelSend: () -> Unit,
    private val onCreateSession: () -> Unit,
    private val onSelectSession: (String) -> Unit,
    private val onDeleteSession: (String) -> Unit,
    private val onDeleteAllSessions: () -> Unit,
    private val selectedTab: MutableState<String>,
    private val showModelSelector: MutableState<Boolean>,
    private val onLoadModels: () -> Unit,
    private val onRenameSession: (String, String) -> Unit,
    private val onThemeModeChange: (String) -> Unit,
    private val onFullscreenToggle: () -> Unit,
    private val onAttachPicked: (String, String) -> Unit,
    private val onRemoveAttachment: (String) -> Unit,
    private val onWorkModeToggle: () -> Unit,
    private val onDeepThinkingToggle: () -> Unit,
    private val onThinkingLevelChange: (Int) -> Unit,
    private val onWebSearchEnabledChange: (Boolean) -> Unit,
    private val onWebSearchProviderChange: (String) -> Unit,
    private val onToolSelected: (String?) -> Unit,
    private val onRegenerateMessage: (String) -> Unit,
    private val onEditMessage: (String) -> Unit,
    private val onCancelEditMessage: () -> Unit,
    private val onWorkspacePathsConfigured: (String, String?) -> Unit,
    private val onDrawerOpenChange: (Boolean) -> Unit,
    private val onSetCloseDrawerCallback: (((() -> Unit)?) -> Unit),
    private val onDrawingAuthorizationRequired: () -> Unit,
    private val onVibrationChange: (Boolean) -> Unit,
    private val onColorStyleChange: (String?) -> Unit,
    private val onBottomNavStyleChange: (String?) -> Unit,
    private val onBottomLabelStyleChange: (String?) -> Unit,
    private val onNavigationEffectStyleChange: (String?) -> Unit,
    private val onBottomNavBlurEnabledChange: (Boolean) -> Unit,
    private val onBottomNavBlurRadiusChange: (Float) -> Unit,
    private val onInputBlurEnabledChange: (Boolean) -> Unit,
    private val onInputBlurRadiusChange: (Float) -> Unit,
    private val onLiquidGlassIntensityChange: (Float) -> Unit,
    private val onLiquidGlassTintAlphaChange: (Float) -> Unit,
    private val onLiquidGlassEdgeAlphaChange: (Float) -> Unit,
    private val onLiquidGlassSpecularAlphaChange: (Float) -> Unit,
    private val onLiquidGlassNoiseAlphaChange: (Float) -> Unit,
    private val onMaterialSwitchOutlineCheckedTrackChange: (Boolean) -> Unit,
    private val onMaterialSwitchScaleChange: (Float) -> Unit,
    private val onMaterialSwitchCheckedTrackAlphaChange: (Float) -> Unit,
    private val onMaterialSwitchCheckedDecorationAlphaChange: (Float) -> Unit,
    private val onMaterialSwitchThumbAlphaChange: (Float) -> Unit,
    private val onMaterialSwitchUncheckedTrackAlphaChange: (Float) -> Unit,
    private val onHideAgentHintChange: (Boolean) -> Unit,
    private val onDanmakuEnabledChange: (Boolean) -> Unit,
    private val onDanmakuShowSystemChange: (Boolean) -> Unit,
    private val onDanmakuTextSizeChange: (Float) -> Unit,
    private val onDanmakuMaxLengthChange: (Int) -> Unit,
    private val onDanmakuAlphaChange: (Float) -> Unit,
    private val onDanmakuRowsChange: (Int) -> Unit,
    private val onDanmakuSpeedChange: (Float) -> Unit,
    private val onLanguageChange: (String) -> Unit,
    private val onSaveSettings: () -> Unit,
    private val onSelectProvider: (String) -> Unit,
    private val onAddProvider: () -> Unit,
    private val onRemoveProvider: (String) -> Unit,
    private val onUpdateProviderFull: (String, String, String, String, String) -> Unit,
    private val onTemperatureChange: (Double) -> Unit,
    private val onMaxTokensChange: (Int) -> Unit,
    private val onMaxContextRoundsChange: (Int) -> Unit,
    private val onSelectDrawingProvider: (String) -> Unit,
    private val onAddDrawingProvider: () -> Unit,
    private val onRemoveDrawingProvider: (String) -> Unit,
    private val onUpdateDrawingProvider: (String, String, String, String, String, String, String) -> Unit,
    private val onSelectBuiltInTextModel: (String) -> Unit,
    private val onSelectBuiltInDrawingModel: (String) -> Unit,
    private val onProjectFolderSelected: (String, String) -> Unit,
    private val onApkImported: (String, String?) -> Unit,
    private val hideBottomNavForSettings: MutableState<Boolean>,
    private val onSettingsPageEntered: () -> Unit,
    private val onDismissGpt55ActivityDialog: () -> Unit,
    private val onOpenAiGame: () -> Unit,
    private val chatBottomPadding: State<Dp>,
    private val bottomBar: @Composable () -> Unit
) {
    // The operator form lets an instance be called like a composable function, as content(scope,
    // page). Keys are matched as exact strings, so an unknown or misspelled key raises no error
    // and shows OtherPage.
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        page: String
    ) {
        // Read the way ChatMainPane reads it for the theme button's label, so a tap goes where the
        // label says.
        val systemDark = isSystemInDarkTheme()
        // Each branch builds its callbacks anew on every composition, and none of them is
        // remembered. Every page except the two chat layouts gets Modifier.fillMaxSize() from
        // here.
        when (page) {
            // Wide layout from 840dp up, compact layout below
            "chat" -> if (layoutMaxWidth >= 840.dp) {
                // sidebarState() and chatPaneState() derive the two smaller states the layouts
                // take in place of the full state, and both are called on each composition of this
                // branch.
                val sidebarState = state.sidebarState()
                val chatPaneState = state.chatPaneState()
                // Opening statistics only writes "stats" into the shared selectedTab holder and
                // calls no other callback.
                val onShowStats: () -> Unit = { selectedTab.value = "stats" }
                // A tap on the model picker does nothing while activeProviderId is "default". For
                // any other id it first sets showModelSelector to true and then calls
                // onLoadModels. The provider id is read from state when the tap happens, not when
                // the lambda is built.
                val onModelSelect: () -> Unit = {
                    if (state.activeProviderId != "default") {
                        showModelSelector.value = true
                        onLoadModels()
                    }
                }
                // The layouts report only the session id. The second argument to onRenameSession
                // is the fixed string literal given here, and both chat layouts use the same one.
                val onRename: (String) -> Unit = { id ->
                    onRenameSession(id, "重命名会话")
                }
                // themeMode is read at tap time, but systemDark is the value captured during the
                // composition that built this lambda. For a given current mode, the next mode
                // therefore follows the system setting seen at the last recomposition.
                val onTheme: () -> Unit = { onThemeModeChange(nextThemeMode(state.themeMode, systemDark)) }
                // The wide layout gets no drawer callbacks and no bottom navigation slot. Its
                // bottom padding is read inline from chatBottomPadding.value, which still
                // subscribes this composition to padding changes.
                WideChatLayout(
                    sidebarState = sidebarState,
                    paneState = chatPaneState,
                    onInputChange = onInputChange,
                    onSend = onSend,
                    onCancelSend = onCancelSend,
                    onCreateSession = onCreateSession,
                    onSelectSession = onSelectSession,
                    onDeleteSession = onDeleteSession,
                    onDeleteAllSessions = onDeleteAllSessions,
                    onOpenStats = onShowStats,
                    onSelectModel = onModelSelect,
                    onRenameSession = onRename,
                    onToggleTheme = onTheme,
                    onFullscreenToggle = onFullscreenToggle,
                    onAttachPicked = onAttachPicked,
                    onRemoveAttachment = onRemoveAttachment,
                    onWorkModeToggle = onWorkModeToggle,
                    onDeepThinkingToggle = onDeepThinkingToggle,
                    onThinkingLevelChange = onThinkingLevelChange,
                    onWebSearchToggle = onWebSearchEnabledChange,
                    onWebSearchProviderChange = onWebSearchProviderChange,
                    onToolSelected = onToolSelected,
                    onRegenerateMessage = onRegenerateMessage,
                    onEditMessage = onEditMessage,
                    onCancelEditMessage = onCancelEditMessage,
                    bottomExtraPadding = chatBottomPadding.value,
                    onWorkspacePathsConfigured = onWorkspacePathsConfigured
                )
            } else {
                // This branch rebuilds the same derived states and wrapped callbacks as the wide
                // branch, so the shared picker, rename and theme behaviour is the same in both
                // layouts.
                val sidebarState = state.sidebarState()
                val chatPaneState = state.chatPaneState()
                // Reading the State value here, inside composition, makes this branch recompose
                // whenever the padding changes, so the compact layout always gets the current Dp.
                val bottomPadding = chatBottomPadding.value
                val onShowStats: () -> Unit = { selectedTab.value = "stats" }
                val onModelSelect: () -> Unit = {
                    if (state.activeProviderId != "default") {
                        showModelSelector.value = true
                        onLoadModels()
                    }
                }
                val onRename: (String) -> Unit = { id ->
                    onRenameSession(id, "重命名会话")
                }
                val onTheme: () -> Unit = { onThemeModeChange(nextThemeMode(state.themeMode, systemDark)) }
                // The compact layout also gets onDrawerOpenChange and onSetCloseDrawerCallback,
                // and it is the only page with a bottom navigation slot. That slot wraps the
                // class's bottomBar in BottomBarLayer together with the class's own state, which
                // the qualified this@AiChatScreenPageContent names explicitly.
                CompactChatLayout(
                    sidebarState = sidebarState,
                    paneState = chatPaneState,
                    onInputChange = onInputChange,
                    onSend = onSend,
                    onCancelSend = onCancelSend,
                    onCreateSession = onCreateSession,
                    onSelectSession = onSelectSession,
                    onDeleteSession = onDeleteSession,
                    onDeleteAllSessions = onDeleteAllSessions,
                    onOpenStats = onShowStats,
                    onSelectModel = onModelSelect,
                    onDrawerOpenChange = onDrawerOpenChange,
                    onSetCloseDrawerCallback = onSetCloseDrawerCallback,
                    onRenameSession = onRename,
                    onToggleTheme = onTheme,
                    onFullscreenToggle = onFullscreenToggle,
                    onAttachPicked = onAttachPicked,
                    onRemoveAttachment = onRemoveAttachment,
                    onWorkModeToggle = onWorkModeToggle,
                    onDeepThinkingToggle = onDeepThinkingToggle,
                    onThinkingLevelChange = onThinkingLevelChange,
                    onWebSearchToggle = onWebSearchEnabledChange,
                    onWebSearchProviderChange = onWebSearchProviderChange,
                    onToolSelected = onToolSelected,
                    onRegenerateMessage = onRegenerateMessage,
                    onEditMessage = onEditMessage,
                    onCancelEditMessage = onCancelEditMessage,
                    bottomExtraPadding = bottomPadding,
                    onWorkspacePathsConfigured = onWorkspacePathsConfigured,
                    bottomNavigation = {
                        BottomBarLayer(
                            state = this@AiChatScreenPageContent.state,
                            bottomBarContent = this@AiChatScreenPageContent.bottomBar
                        )
                    }
                )
            }

            "stats" -> {
                // Going back from statistics is the reverse of onShowStats in the chat branches:
                // it writes "chat" into selectedTab and does nothing else.
                val onShowChat: () -> Unit = { selectedTab.value = "chat" }
                // StatsPage receives the full state rather than a derived sub-state, plus only
                // navigation and fullscreen callbacks.
                StatsPage(
                    state = state,
                    onShowChat = onShowChat,
                    onFullscreenToggle = onFullscreenToggle,
                    modifier = Modifier.fillMaxSize()
                )
            }

            "drawing" -> DrawingPage(
                state = state,
                onFullscreenToggle = onFullscreenToggle,
                onAuthorizationRequired = onDrawingAuthorizationRequired,
                modifier = Modifier.fillMaxSize()
            )

            "settings" -> {
                // Uses the same rule as the chat branches: with activeProviderId "default" the tap
                // is ignored. Otherwise the selector flag is set before models are loaded, so the
                // settings page and chat share one picker flow through showModelSelector.
                val onModelSelect: () -> Unit = {
                    if (state.activeProviderId != "default") {
                        showModelSelector.value = true
                        onLoadModels()
                    }
                }
                // The bottom navigation is hidden on the advanced and user info sub-pages
                val onHideBottomNav: (String) -> Unit = { selectedCategory ->
                    hideBottomNavForSettings.value = selectedCategory in setOf("advanced", "userInfo")
                }
                // Most settings callbacks pass through unchanged. Only onModelSelect and
                // onCategorySelected are wrapped here, and onSettingsPageEntered is passed under
                // the name onSettingsPageReady. Each category selection assigns the result of the
                // membership test rather than only setting true. For example, choosing "advanced"
                // sets hideBottomNavForSettings to true, and choosing "general" afterwards sets it
                // back to false. The web search callbacks given here are the same ones the chat
                // layouts receive as onWebSearchToggle and onWebSearchProviderChange.
                SettingsPage(
                    state = state,
                    onVibrationChange = onVibrationChange,
                    onThemeModeChange = onThemeModeChange,
                    onColorStyleChange = onColorStyleChange,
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
                    onHideAgentHintChange = onHideAgentHintChange,
                    onDanmakuEnabledChange = onDanmakuEnabledChange,
                    onDanmakuShowSystemChange = onDanmakuShowSystemChange,
                    onDanmakuTextSizeChange = onDanmakuTextSizeChange,
                    onDanmakuMaxLengthChange = onDanmakuMaxLengthChange,
                    onDanmakuAlphaChange = onDanmakuAlphaChange,
                    onDanmakuRowsChange = onDanmakuRowsChange,
                    onDanmakuSpeedChange = onDanmakuSpeedChange,
                    onModelSelect = onModelSelect,
                    onLanguageChange = onLanguageChange,
                    onSaveSettings = onSaveSettings,
                    onFullscreenToggle = onFullscreenToggle,
                    onSelectProvider = onSelectProvider,
                    onAddProvider = onAddProvider,
                    onRemoveProvider = onRemoveProvider,
                    onUpdateProviderFull = onUpdateProviderFull,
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
                    onCategorySelected = onHideBottomNav,
                    onSettingsPageReady = onSettingsPageEntered,
                    onDismissGpt55ActivityDialog = onDismissGpt55ActivityDialog,
                    modifier = Modifier.fillMaxSize()
                )
            }

            else -> OtherPage(
                state = state,
                onNavigateToGame = onOpenAiGame,
                onFullscreenToggle = onFullscreenToggle,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
