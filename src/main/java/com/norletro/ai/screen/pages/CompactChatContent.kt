/*
 * Lays out the chat for narrow screens in a Box with a gradient background. ChatMainPane fills the
 * Box, and an optional navigation bar is drawn over its bottom. Every callback is passed to the
 * pane unchanged. This function only adds showTopBar = true and a menu icon that opens the drawer.
 * The caller owns drawerState and scope, so the drawer's open state and the coroutine that
 * animates it both outlive any single recomposition here.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import com.norletro.ai.screen.ChatPaneUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Full-screen chat pane for narrow screens: the drawer opens from a menu button, and
 * bottomNavigation, when given, is drawn over the pane's bottom edge.
 */
@Composable
internal fun CompactChatContent(
    colors: ColorScheme,
    paneState: ChatPaneUiState,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onCancelSend: () -> Unit,
    onSelectModel: () -> Unit,
    onAttachPicked: (String, String) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onWorkModeToggle: () -> Unit,
    onDeepThinkingToggle: () -> Unit,
    onThinkingLevelChange: (Int) -> Unit,
    onWebSearchToggle: (Boolean) -> Unit,
    onWebSearchProviderChange: (String) -> Unit,
    onToolSelected: (String) -> Unit,
    onRegenerateMessage: (String) -> Unit,
    onEditMessage: (String) -> Unit,
    onCancelEditMessage: () -> Unit,
    onToggleTheme: () -> Unit,
    onFullscreenToggle: () -> Unit,
    bottomExtraPadding: Dp,
    onWorkspacePathsConfigured: (String, String) -> Unit,
    bottomNavigation: @Composable (() -> Unit)?,
    drawerState: DrawerState,
    scope: CoroutineScope,
) {
    // Three-stop gradient from top to bottom: faint primaryContainer at 12% alpha, then into the
    // surface tones.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        colors.primaryContainer.copy(alpha = 0.12f),
                        colors.surfaceContainerLowest,
                        colors.surfaceContainerLow.copy(alpha = 0.94f),
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The pane is drawn first, so anything added after it in this Box is drawn on top.
        ChatMainPane(
            modifier = Modifier.fillMaxSize(),
            paneState = paneState,
            onInputChange = onInputChange,
            onSend = onSend,
            onCancelSend = onCancelSend,
            onSelectModel = onSelectModel,
            showTopBar = true,
            navigationIcon = {
                IconButton(
                    onClick = {
                        scope.launch {
                            // open() is a suspend call that waits for the drawer animation, so it
                            // runs in the caller's scope and not inside onClick.
                            drawerState.open()
                        }
                    }
                ) {
                    // A null contentDescription gives screen readers no label for this button.
                    Icon(Icons.Default.Menu, contentDescription = null)
                }
            },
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
        )

        // When bottomNavigation is null, nothing is drawn over the pane.
        if (bottomNavigation != null) {
            // Overlays the navigation at the bottom; the pane above keeps its full size.
            Box(
                modifier = Modifier.align(Alignment.BottomCenter)
            ) {
                // The overlay's height comes from bottomNavigation itself and nothing here
                // measures it. bottomExtraPadding, handed to the pane, is the only spacing this
                // function supplies to the content underneath.
                bottomNavigation()
            }
        }
    }
}
