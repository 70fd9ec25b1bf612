/*
 * Renders the main chat pane as a Scaffold, with a top bar and the message content, layered over a
 * textured background that is drawn only in dark mode. The bottom padding handed to the content is
 * built from three parts: a base height for the input area, an animated extra gap and the
 * on-screen keyboard inset. A LaunchedEffect keeps the shared LazyListState pinned to the newest
 * message, both when messages are added and while the last one grows. The theme mode "dark", or
 * "system" while the system is dark, switches on the dark background and makes the Scaffold
 * container transparent.
 */
package com.norletro.ai.screen.pages

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norletro.ai.screen.ChatPaneUiState

/**
 * Only modifier, paneState, onInputChange, onSend and showTopBar are required. Every other
 * callback defaults to a no-op, so callers wire up only the actions they support.
 */
@Composable
fun ChatMainPane(
    modifier: Modifier,
    paneState: ChatPaneUiState,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onCancelSend: () -> Unit = {},
    onSelectModel: () -> Unit = {},
    showTopBar: Boolean,
    navigationIcon: (@Composable () -> Unit)? = null,
    onAttachPicked: (type: String, uri: String) -> Unit = { _, _ -> },
    onRemoveAttachment: (id: String) -> Unit = {},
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
    onToggleTheme: () -> Unit = {},
    onFullscreenToggle: () -> Unit = {},
    onWorkspacePathsConfigured: (String, String) -> Unit = { _, _ -> }
) {
    val listState = rememberLazyListState()
    val messages = paneState.messages
    val lastMessage = messages.lastOrNull()
    // Falls back to an empty string when there are no messages, so the effect key below is never
    // null.
    val lastMessageId = lastMessage?.id.orEmpty()
    // The content and reasoning lengths of the last message change while a reply streams in, so
    // these keys restart the scroll even when the message count and id stay the same.
    val lastMessageContentLength = lastMessage?.content?.length ?: 0
    val lastMessageReasoningLength = lastMessage?.reasoningContent?.length ?: 0
    val density = LocalDensity.current
    // The keyboard inset arrives in pixels and is converted to dp with the current density. It is
    // zero while the keyboard is hidden.
    val imeBottomPadding = with(density) { WindowInsets.ime.getBottom(this).toDp() }
    val imeVisible = imeBottomPadding > 0.dp
    // While the keyboard is up, the caller's extra padding is replaced by a fixed 6.dp. Changes to
    // the value animate over 96 ms.
    val targetBottomExtraPadding = if (imeVisible) 6.dp else bottomExtraPadding
    val effectiveBottomExtraPadding by animateDpAsState(
        targetValue = targetBottomExtraPadding,
        animationSpec = tween(96),
        label = "chatInputBottomPadding"
    )

    // 输入区占位：工作模式开启或有待发附件时输入区更高。
    val baseInputPadding = if (paneState.workModeEnabled || paneState.pendingAttachments.isNotEmpty()) {
        280.dp
    } else {
        164.dp
    }
    // With work mode on, a 300.dp keyboard and the animation settled at 6.dp, the padding is 280 +
    // 6 + 300 = 586.dp.
    val bottomContentPadding = baseInputPadding + effectiveBottomExtraPadding + imeBottomPadding

    // themeMode 为 "system" 时跟随系统深色设置。
    val chatDarkMode = paneState.themeMode == "dark" ||
        (paneState.themeMode == "system" && isSystemInDarkTheme())

    // Any change to one of the four keys restarts the effect. scrollToItem then jumps to the item
    // without animating.
    LaunchedEffect(messages.size, lastMessageId, lastMessageContentLength, lastMessageReasoningLength) {
        // The guard is needed because lastIndex is -1 for an empty list, and scrolling to it would
        // be invalid.
        if (messages.isNotEmpty()) {
            listState.scrollToItem(messages.lastIndex)
        }
    }

    // The Box stacks the background under the Scaffold. matchParentSize lets the background fill
    // the Box without affecting how the Box is measured.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        DarkChatTextureBackground(dark = chatDarkMode, modifier = Modifier.matchParentSize())
        // The container is transparent in dark mode so the textured background shows through. In
        // light mode the surface colour fills the pane, since no background is drawn. The content
        // receives the animated extra padding, not the raw parameter.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                ChatMainPaneTopBar(
                    showTopBar = showTopBar,
                    paneState = paneState,
                    dark = chatDarkMode,
                    navigationIcon = navigationIcon,
                    onSelectModel = onSelectModel,
                    onToggleTheme = onToggleTheme,
                    onFullscreenToggle = onFullscreenToggle
                )
            },
            containerColor = if (chatDarkMode) Color.Transparent else MaterialTheme.colorScheme.surface
        ) { innerPadding ->
            ChatMainPaneContent(
                messages = messages,
                paneState = paneState,
                listState = listState,
                innerPadding = innerPadding,
                bottomContentPadding = bottomContentPadding,
                onInputChange = onInputChange,
                onSend = onSend,
                onCancelSend = onCancelSend,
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
                onWorkspacePathsConfigured = onWorkspacePathsConfigured,
                bottomExtraPadding = effectiveBottomExtraPadding
            )
        }
    }
}

// 夜间聊天背景：用主题色的淡渐变和少量发光区分层次，非夜间时不绘制。
@Composable
private fun DarkChatTextureBackground(dark: Boolean, modifier: Modifier = Modifier) {
    // Returns before composing anything, so light mode has no Canvas at all.
    if (!dark) return
    val scheme = MaterialTheme.colorScheme
    Canvas(
        modifier = modifier.background(
            Brush.linearGradient(
                listOf(
                    scheme.surfaceContainerLowest,
                    scheme.surface.copy(alpha = 0.98f),
                    scheme.surfaceContainerLow
                )
            )
        )
    ) {
        // Radii scale with the longer side, so the glows cover the pane in both portrait and
        // landscape.
        val maxSide = maxOf(size.width, size.height)

        // A primary-coloured glow sits near the top-left, at 16% across and 8% down, and fades to
        // transparent. On a 1000×2000 canvas it is centred at (160, 160) with a radius of 1440.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(
                    scheme.primary.copy(alpha = 0.18f),
                    scheme.primary.copy(alpha = 0.06f),
                    scheme.surface.copy(alpha = 0f)
                ),
                center = Offset(size.width * 0.16f, size.height * 0.08f),
                radius = maxSide * 0.72f
            )
        )

        // A second glow runs from tertiary to secondary and is anchored near the bottom-right, at
        // 96% and 82%, with a larger radius of 86% of the longer side.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(
                    scheme.tertiary.copy(alpha = 0.13f),
                    scheme.secondary.copy(alpha = 0.05f),
                    scheme.surface.copy(alpha = 0f)
                ),
                center = Offset(size.width * 0.96f, size.height * 0.82f),
                radius = maxSide * 0.86f
            )
        )

        // A very faint onSurface wash, at under 2% alpha, runs diagonally from the top-left to the
        // bottom-right corner to add texture over both glows.
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    scheme.onSurface.copy(alpha = 0.018f),
                    scheme.surface.copy(alpha = 0f),
                    scheme.onSurface.copy(alpha = 0.014f)
                ),
                start = Offset(0f, 0f),
                end = Offset(size.width, size.height)
            )
        )
    }
}
