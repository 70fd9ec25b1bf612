/*
 * Lays out the wide-screen chat view as two panels side by side: a fixed-width session sidebar on
 * the left and the chat pane filling the remaining width. It holds no state of its own. The caller
 * passes in the sidebar and pane UI state, and each callback parameter is forwarded unchanged to
 * exactly one of the two children. Session actions go to SessionSidebar, while input, sending,
 * attachment, model and toggle actions go to ChatMainPane.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norletro.ai.screen.ChatPaneUiState
import com.norletro.ai.screen.SidebarUiState
import com.norletro.ai.screen.kit.LiquidGlassSurface

/**
 * The core send and session callbacks are required. The rest default to no-ops, so a caller can
 * leave out features it does not wire up and the matching controls simply do nothing.
 */
@Composable
fun WideChatLayout(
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
    onSelectModel: () -> Unit,
    onRenameSession: (String) -> Unit = {},
    onToggleTheme: () -> Unit = {},
    onFullscreenToggle: () -> Unit = {},
    onAttachPicked: (type: String, uri: String) -> Unit = { _, _ -> },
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
    onWorkspacePathsConfigured: (folderPath: String, apkPath: String) -> Unit = { _, _ -> }
) {
    // The color scheme is read from MaterialTheme during composition, so the gradient below
    // recomposes with the active theme.
    val colors = MaterialTheme.colorScheme
    // The background comes before the padding in the modifier chain, so the gradient also covers
    // the 16dp outer margin. For example, on a 1200dp-wide window the padding leaves 1168dp; after
    // the 320dp sidebar and the 16dp gap, the pane gets 832dp.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        colors.primaryContainer.copy(alpha = 0.14f),
                        colors.surfaceContainerLowest,
                        colors.surfaceContainerLow.copy(alpha = 0.94f)
                    )
                )
            )
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The sidebar's width is fixed at 320dp whatever the window size, so only the chat pane
        // shrinks on narrower windows.
        LiquidGlassSurface(
            modifier = Modifier
                .width(320.dp)
                .fillMaxHeight(),
            shape = RoundedCornerShape(30.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The sidebar receives only the session-management callbacks. Model selection, theme
            // and fullscreen are not passed to it.
            SessionSidebar(
                modifier = Modifier.fillMaxSize(),
                state = sidebarState,
                onCreateSession = onCreateSession,
                onSelectSession = onSelectSession,
                onDeleteSession = onDeleteSession,
                onDeleteAllSessions = onDeleteAllSessions,
                onOpenStats = onOpenStats,
                onRenameSession = onRenameSession
            )
        }
        // weight(1f) gives this box all the width left after the fixed sidebar and the spacing.
        // Row measures weighted children last, so the sidebar always keeps its 320dp.
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // This layout always shows the pane's top bar. The theme and fullscreen toggles go to
            // the pane, not the sidebar.
            ChatMainPane(
                modifier = Modifier.fillMaxSize(),
                paneState = paneState,
                onInputChange = onInputChange,
                onSend = onSend,
                onCancelSend = onCancelSend,
                onSelectModel = onSelectModel,
                showTopBar = true,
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
                onWorkspacePathsConfigured = onWorkspacePathsConfigured
            )
        }
    }
}
