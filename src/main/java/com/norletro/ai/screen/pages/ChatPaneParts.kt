/*
 * Draws parts of the chat pane from one ChatPaneUiState: the top bar, the work-mode panel above
 * the input, and one row per message. Each function only reads the state and passes user actions
 * to the callbacks it is given. None of them holds state of its own. A message row is chosen by
 * its role string and by its loading, error and content fields, so the same row moves from spinner
 * to reasoning to finished text, gaining its action buttons, as those fields change during a
 * reply.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Moon
import com.composables.icons.lucide.Sun
import com.composables.icons.lucide.Wrench
import com.norletro.ai.R
import com.norletro.ai.model.ChatMessage
import com.norletro.ai.screen.ChatPaneUiState
import com.norletro.ai.screen.kit.AiAgentStatusPanel
import com.norletro.ai.screen.kit.ChatTopBar
import com.norletro.ai.screen.kit.MarkdownMessageText
import com.norletro.ai.screen.kit.ReasoningTimeline

// The pane's top bar: session title, provider and model (tap to select a model), the theme toggle
// and the fullscreen toggle. Nothing is drawn while showTopBar is false.
@Composable
internal fun ChatMainPaneTopBar(
    showTopBar: Boolean,
    paneState: ChatPaneUiState,
    dark: Boolean,
    navigationIcon: (@Composable () -> Unit)?,
    onSelectModel: () -> Unit,
    onToggleTheme: () -> Unit,
    onFullscreenToggle: () -> Unit
) {
    // Returning before any call leaves no ChatTopBar in the composition at all, not an empty or
    // invisible one.
    if (!showTopBar) return
    // A blank or whitespace-only title falls back to the default session title. In dark mode the
    // bar's container is transparent, so the background behind it shows through.
    ChatTopBar(
        title = paneState.title.ifBlank { stringResource(R.string.session_default_title) },
        navigationIcon = navigationIcon,
        providerName = paneState.providerName,
        selectedModel = paneState.selectedModel,
        onSelectModel = onSelectModel,
        showModelSelector = true,
        vibrationEnabled = paneState.vibrationEnabled,
        containerColor = if (dark) Color.Transparent else MaterialTheme.colorScheme.surface,
        immersiveMode = paneState.isImmersiveMode,
        actions = {
            IconButton(onClick = onToggleTheme) {
                // The icon and its description name the mode the tap switches to: Sun while dark,
                // Moon while light.
                Icon(
                    if (dark) Lucide.Sun else Lucide.Moon,
                    contentDescription = stringResource(if (dark) R.string.switch_light_mode else R.string.switch_dark_mode)
                )
            }
            FullscreenToggleContent(onFullscreenToggle, paneState.vibrationEnabled, paneState.isImmersiveMode)
        }
    )
}

// Above the input: the agent panel and its hint in work mode. ChatInputBar shows the pending
// attachments.
@Composable
internal fun ChatInputTopPanel(
    paneState: ChatPaneUiState,
    onRemoveAttachment: (String) -> Unit,
    onWorkspacePathsConfigured: (String, String) -> Unit
) {
    // The Column is always composed. With work mode off it draws nothing but still carries its
    // padding.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (paneState.workModeEnabled) {
            AiAgentStatusPanel(paneState.agentEvents, paneState.workModeEnabled, paneState.projectFolderPath, onWorkspacePathsConfigured)
            // The hint is shown only while hideAgentHint is false, and only under the agent panel.
            if (!paneState.hideAgentHint) {
                Text(
                    stringResource(R.string.workspace_abilities_desc),
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

// One chat message: the user's text in a bubble on the right; a tool step as one line; a reply
// with its reasoning timeline and Markdown body. Finished messages offer copy, and edit (own) or
// regenerate (reply).
@Composable
internal fun LazyItemScope.ChatMessageRow(
    messages: List<ChatMessage>,
    paneState: ChatPaneUiState,
    onRegenerateMessage: (String) -> Unit,
    onEditMessage: (String) -> Unit,
    index: Int
) {
    // The row reads its message by index, so index must be a valid position in messages.
    val message = messages[index]
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // Roles are matched as exact strings. Any role other than "user" or "tool" is drawn as a
    // reply.
    val isUser = message.role == "user"
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        when {
            // The tool branch comes first, so a tool message never gets a bubble or the action
            // buttons below.
            message.role == "tool" -> Row(verticalAlignment = Alignment.CenterVertically) {
                // Only an explicit toolSuccess of false tints the wrench red. Null, meaning
                // unknown, keeps the primary colour.
                Icon(Lucide.Wrench, contentDescription = null, modifier = Modifier.size(14.dp), tint = if (message.toolSuccess == false) colors.error else colors.primary)
                Spacer(Modifier.size(6.dp))
                // For example, toolName "read_file" with toolDetail "a.txt" shows "read_file ·
                // a.txt". A blank name falls back to the content, and a blank detail adds nothing.
                Text(
                    message.toolName.ifBlank { message.content } + if (message.toolDetail.isNotBlank()) " · " + message.toolDetail else "",
                    color = colors.onSurfaceVariant,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            isUser -> Surface(shape = RoundedCornerShape(20.dp), color = colors.primaryContainer, modifier = Modifier.widthIn(max = 520.dp)) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Text(message.content, color = colors.onPrimaryContainer, style = MaterialTheme.typography.bodyLarge)
                    // Each attachment is listed under the text by its name, or by its type when
                    // the name is blank, at 70% alpha.
                    message.attachments.forEach { Text(it.name.ifBlank { it.type }, color = colors.onPrimaryContainer.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall) }
                }
            }
            else -> Column(Modifier.fillMaxWidth()) {
                if (message.reasoningContent.isNotBlank()) {
                    // The timeline's active flag is true only while the reply is loading and no
                    // content has arrived, that is, during the reasoning phase.
                    ReasoningTimeline(message.reasoningContent, message.isLoading && message.content.isEmpty(), message.createdAt, message.finishedAt)
                }
                if (message.content.isNotBlank()) {
                    MarkdownMessageText(message.content, if (message.isError) colors.error else colors.onSurface)
                } else if (message.isLoading) {
                    // The spinner appears only while content is still blank. The first non-blank
                    // content replaces it.
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            }
        }
        // Buttons appear only on finished, non-tool messages with non-blank content. Loading rows
        // and empty replies get none.
        if (!message.isLoading && message.role != "tool" && message.content.isNotBlank()) {
            Row {
                // The raw content string is copied, so a reply is copied as its Markdown source.
                TextButton(onClick = { copyText(context, message.content) }) { Text(stringResource(R.string.copy), fontWeight = FontWeight.Normal) }
                if (isUser) {
                    // Edit and regenerate pass the message id and are disabled while a send is in
                    // progress.
                    TextButton(onClick = { onEditMessage(message.id) }, enabled = !paneState.isSending) { Text(stringResource(R.string.edit)) }
                } else {
                    TextButton(onClick = { onRegenerateMessage(message.id) }, enabled = !paneState.isSending) { Text(stringResource(R.string.regenerate)) }
                }
            }
        }
    }
}
