/*
 * Shows the chat screen for narrow layouts: the session sidebar sits in a modal drawer, and the
 * chat pane is the main content. One drawer state and one coroutine scope are created here and
 * passed to both the sidebar and the chat content. A close action is handed to the caller while
 * this layout is composed. Each change in the drawer's open state is also reported to the caller.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.norletro.ai.screen.ChatPaneUiState
import com.norletro.ai.screen.SidebarUiState
import com.norletro.ai.screen.kit.LiquidGlassSurface

import kotlinx.coroutines.launch

/**
 * Most callbacks default to no-ops. A caller only has to wire the session, input, send and stats
 * actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompactChatLayout(
    sidebarState: SidebarUiState,
    paneState: ChatPaneUiState,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onCancelSend: () -> Unit = {},
    onCreateSession: () -> Unit,
    onSelectSession: (String) -> Unit,
    onDeleteSession: (String) -> Unit,
    onDeleteAllSessions: () -> Unit,
    onOpenStats: () -> Unit,
    onSelectModel: () -> Unit = {},
    onDrawerOpenChange: (Boolean) -> Unit = {},
    onSetCloseDrawerCallback: (() -> Unit) -> Unit = {},
    onRenameSession: (String) -> Unit = {},
    onToggleTheme: () -> Unit = {},
    onFullscreenToggle: () -> Unit = {},
    onAttachPicked: (String, String) -> Unit = { _, _ -> },
    onRemoveAttachment: (String) -> Unit = {},
    onWorkModeToggle: () -> Unit = {},
    onDeepThinkingToggle: () -> Unit = {},
    onThinkingLevelChange: (Int) -> Unit = {},
    onWebSearchToggle: (Boolean) -> Unit = {},
    onWebSearchProviderChange: (String) -> Unit = {},
    onToolSelected: (String) -> Unit = {},
    onRegenerateMessage: (String) -> Unit = {},
    onEditMessage: (String) -> Unit = {},
    onCancelEditMessage: () -> Unit = {},
    bottomExtraPadding: Dp = 0.dp,
    bottomNavigation: (@Composable () -> Unit)? = null,
    onWorkspacePathsConfigured: (String, String) -> Unit = { _, _ -> }
) {
    // The drawer starts closed on first composition. It is remembered across recompositions, so
    // user-driven state survives parameter changes.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    // Keyed on drawerState and scope, so the same lambda is kept until one of them changes.
    // close() is a suspend call, so it is launched in the composition's scope. The isOpen check
    // skips launching a coroutine when the drawer is already closed.
    val closeDrawer: () -> Unit = remember(drawerState, scope) {
        {
            if (drawerState.isOpen) {
                scope.launch {
                    drawerState.close()
                }
            }
        }
    }
    // Hand the close action to the caller while this layout is active
    DisposableEffect(drawerState) {
        onSetCloseDrawerCallback(closeDrawer)
        // Swaps in a no-op on dispose, so the caller doesn't keep a close action bound to this
        // layout's cancelled scope.
        onDispose { onSetCloseDrawerCallback {} }
    }
    // Keyed on both values so the report updates mid-animation. Opening: targetValue turns Open
    // while isOpen is still false, so true is reported at once. Closing: targetValue turns Closed,
    // but isOpen stays true until the animation settles. The caller therefore sees true from the
    // start of opening until closing finishes. On first composition it reports false.
    LaunchedEffect(drawerState.targetValue, drawerState.isOpen) {
        onDrawerOpenChange(drawerState.targetValue == DrawerValue.Open || drawerState.isOpen)
    }
    // Gestures are enabled only while the drawer is open. A swipe can close it but cannot open it;
    // opening is left to code holding drawerState.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            LiquidGlassSurface(
                modifier = Modifier.width(286.dp),
                shape = RoundedCornerShape(topEnd = 30.dp, bottomEnd = 30.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The sidebar gets the same scope and drawerState as the main content, so both
                // work on one drawer instance.
                SidebarContent(
                    sidebarState = sidebarState,
                    onCreateSession = onCreateSession,
                    scope = scope,
                    drawerState = drawerState,
                    onSelectSession = onSelectSession,
                    onDeleteSession = onDeleteSession,
                    onDeleteAllSessions = onDeleteAllSessions,
                    onOpenStats = onOpenStats,
                    onRenameSession = onRenameSession
                )
            }
        }
    ) {
        CompactChatContent(
            colors = colors,
            paneState = paneState,
            onInputChange = onInputChange,
            onSend = onSend,
            onCancelSend = onCancelSend,
            onSelectModel = onSelectModel,
            onAttachPicked = onAttachPicked,
            onRemoveAttachment = onRemoveAttachment,
            onWorkModeToggle = onWorkModeToggle,
            onDeepThinkingToggle = onDeepThinkingToggle,
            onThinkingLevelChange = onThinkingLevelChange,
            onWebSearchToggle = onWebSearchToggle,
            onWebSearchProviderChange = onWebSearchProviderChange,
            onToolSelected = onToolSelected,
            onRegenerateMessage = onRegenerateMessage,
            onEditMessage = onEditMessage,
            onCancelEditMessage = onCancelEditMessage,
            bottomExtraPadding = bottomExtraPadding,
            onToggleTheme = onToggleTheme,
            onFullscreenToggle = onFullscreenToggle,
            onWorkspacePathsConfigured = onWorkspacePathsConfigured,
            bottomNavigation = bottomNavigation,
            scope = scope,
            drawerState = drawerState
        )
    }
}
