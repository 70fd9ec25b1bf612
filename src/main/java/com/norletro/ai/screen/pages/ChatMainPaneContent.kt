/*
 * Renders the main chat pane: a scrolling message list, a centred hint when the chat is empty, and
 * an input area pinned to the bottom. All three are stacked in one Box, so later children draw
 * over earlier ones, and the input column overlays the list rather than sitting below it. Every
 * value shown is read from the message list and ChatPaneUiState passed in. Every user action is
 * forwarded unchanged through the caller's callbacks, so this composable holds no state of its own
 * beyond a remembered transition spec.
 */
package com.norletro.ai.screen.pages

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.norletro.ai.R
import com.norletro.ai.model.ChatMessage
import com.norletro.ai.screen.ChatPaneUiState
import com.norletro.ai.screen.kit.ChatInputBar

/**
 * Stateless host for the pane. The caller owns listState, so scroll position survives
 * recomposition and can be driven from outside, for example to jump to the newest message.
 */
@Composable
internal fun ChatMainPaneContent(
    innerPadding: PaddingValues,
    listState: LazyListState,
    messages: List<ChatMessage>,
    paneState: ChatPaneUiState,
    onInputChange: (String) -> Unit,
    onRegenerateMessage: (String) -> Unit,
    onEditMessage: (String) -> Unit,
    onSend: () -> Unit,
    onCancelSend: () -> Unit,
    onAttachPicked: (String, String) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onWorkModeToggle: () -> Unit,
    onDeepThinkingToggle: () -> Unit,
    onThinkingLevelChange: (Int) -> Unit,
    onWebSearchToggle: (Boolean) -> Unit,
    onWebSearchProviderChange: (String) -> Unit,
    onToolSelected: (String) -> Unit,
    onCancelEditMessage: () -> Unit,
    onWorkspacePathsConfigured: (String, String) -> Unit,
    bottomExtraPadding: Dp,
    bottomContentPadding: Dp
) {
    // Only the outer Box takes innerPadding. Its children are aligned inside it, so they all start
    // within the padded area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart
    ) {
        // The list fills the whole Box, including the region under the input column.
        // bottomContentPadding is what lets the last rows scroll up clear of that overlay.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = bottomContentPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys come from message ids, so rows keep their state when messages are inserted or
            // removed. Compose's lazy list rejects a key used twice, so ids must be unique within
            // the list. Each row gets the whole list and its index rather than a single message.
            items(messages.size, key = { messages[it].id }) { index ->
                ChatMessageRow(
                    messages = messages,
                    paneState = paneState,
                    onRegenerateMessage = onRegenerateMessage,
                    onEditMessage = onEditMessage,
                    index = index
                )
            }
        }

        // The hint shows only while nothing is sending. As soon as a send starts, it disappears
        // even if no message has arrived yet.
        if (messages.isEmpty() && !paneState.isSending) {
            // It is drawn after the list, so it sits over the empty list area, centred in the
            // padded Box.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.start_chat), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(
                        stringResource(R.string.start_chat_desc),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        // Drawn last, so it stays on top of the list and the hint. imePadding lifts only this
        // column above the soft keyboard; the list is not padded for it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the change between zero and at least one pending attachment matters here. Going
            // from one to two attachments leaves this false to true state unchanged, so no new
            // fade runs.
            val hasPendingAttachments = paneState.pendingAttachments.isNotEmpty()
            // Remembered without keys, so the same lambda instance is kept across recompositions
            // instead of being rebuilt each time.
            val topPanelTransition: AnimatedContentTransitionScope<Boolean>.() -> ContentTransform =
                remember {
                    {
                        // The new panel fades in over 96 ms while the old one fades out over 72
                        // ms, so the outgoing panel is gone before the incoming one is fully
                        // shown.
                        fadeIn(animationSpec = tween(durationMillis = 96)) togetherWith
                            fadeOut(animationSpec = tween(durationMillis = 72))
                    }
                }

            // The content lambda ignores its target value and draws the same panel from the
            // current paneState. The animation is only a crossfade between two renderings,
            // triggered by hasPendingAttachments.
            AnimatedContent(
                targetState = hasPendingAttachments,
                transitionSpec = topPanelTransition,
                label = "inputTopPanelSwap"
            ) { _ ->
                ChatInputTopPanel(
                    paneState = paneState,
                    onRemoveAttachment = onRemoveAttachment,
                    onWorkspacePathsConfigured = onWorkspacePathsConfigured
                )
            }
            // A blank project folder URI counts as no folder. The blur radius is converted to dp
            // here, and the extra bottom padding is passed on as it came.
            ChatInputBar(
                input = paneState.input,
                pendingAttachments = paneState.pendingAttachments,
                isSending = paneState.isSending,
                onInputChange = onInputChange,
                onSend = onSend,
                onCancelSend = onCancelSend,
                onAttachPicked = onAttachPicked,
                onRemoveAttachment = onRemoveAttachment,
                workModeEnabled = paneState.workModeEnabled,
                hasProjectFolder = paneState.projectFolderUri.isNotBlank(),
                onWorkModeToggle = onWorkModeToggle,
                deepThinkingEnabled = paneState.deepThinkingEnabled,
                thinkingLevel = paneState.thinkingLevel,
                onDeepThinkingToggle = onDeepThinkingToggle,
                onThinkingLevelChange = onThinkingLevelChange,
                webSearchEnabled = paneState.webSearchEnabled,
                webSearchProvider = paneState.webSearchProvider,
                onWebSearchToggle = onWebSearchToggle,
                onWebSearchProviderChange = onWebSearchProviderChange,
                onToolSelected = onToolSelected,
                deepThinkingLevelHapticEnabled = paneState.vibrationEnabled,
                blurInputEnabled = paneState.inputBlurEnabled,
                inputBlurRadius = paneState.inputBlurRadius.dp,
                chatBottomNavExtraPadding = bottomExtraPadding,
                error = paneState.error,
                editingMessageId = paneState.editingMessageId,
                editingPreview = paneState.editingPreview,
                onCancelEditMessage = onCancelEditMessage
            )
        }
    }
}
