package com.norletro.ai.screen.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.chat.RoomChatSession
import com.norletro.ai.chat.RoomEnvelope
import com.norletro.ai.chat.RoomIdentity

/**
 * All state is owned by the caller and mutated through the passed MutableState and SnapshotState
 * holders. This class keeps no state of its own.
 */
internal class RoomChatPanelContent(
    private val messages: SnapshotStateList<RoomEnvelope>,
    private val listState: LazyListState,
    private val identity: RoomIdentity,
    private val roomJustNow: String,
    private val session: RoomChatSession,
    private val imageLabel: String,
    private val selectedIds: MutableState<Set<String>>,
    private val multiSelectMode: MutableState<Boolean>,
    private val actionPopupVisible: MutableState<Boolean>,
    private val actionTarget: MutableState<RoomEnvelope?>,
    private val previewMessage: MutableState<RoomEnvelope?>,
    private val messageBounds: SnapshotStateMap<String, Rect>,
    private val density: Density,
    private val context: Context,
    private val chatViewportBounds: MutableState<Rect?>,
    private val quoteTarget: MutableState<RoomEnvelope?>
) {
    @Composable
    fun Content() {
        // The list and the popup share this box. The popup is composed after the list, so it draws
        // above it.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
        if (messages.isEmpty()) {
            // 显示空状态
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // An empty list shows a spinner while the first history sync runs, and the
                // empty-room text only after it finishes.
                if (session.initialHistoryLoading) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(34.dp),
                            strokeWidth = 3.dp
                        )
                        Text(
                            text = stringResource(R.string.room_syncing_history),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                } else {
                    Text(
                        text = stringResource(R.string.room_empty_text),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        } else {
            // 显示消息列表
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                reverseLayout = false,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // LazyColumn keys must be unique. A message with a blank messageId falls back to
                // timestamp plus text, so two such messages with the same time and text would
                // collide.
                items(messages.size, key = { index ->
                    val message = messages[index]
                    message.messageId.ifBlank { "${message.timestamp}_${message.text}" }
                }) { index ->
                    val message = messages[index]
                    ChatMessageRow(
                        message = message,
                        identity = identity,
                        roomJustNow = roomJustNow,
                        imageLabel = imageLabel,
                        multiSelectMode = multiSelectMode.value,
                        selectedIds = selectedIds.value,
                        messageBounds = messageBounds,
                        onToggleSelect = {
                            selectedIds.value = if (message.messageId in selectedIds.value) selectedIds.value - message.messageId else selectedIds.value + message.messageId
                        },
                        onOpenAction = {
                            actionTarget.value = message
                            actionPopupVisible.value = true
                        },
                        onPreview = { previewMessage.value = message }
                    )
                }
            }
        }

        // 操作浮窗：针对当前目标消息（或多选的消息）
        actionTarget.value?.let { targetMessage ->
            val sourceMessages = actionMessages(targetMessage, messages, selectedIds.value, multiSelectMode.value)
            // Own and others' messages are split on purpose: recall only ever acts on myMessages,
            // and local delete only on otherMessages.
            val myMessages = sourceMessages.filter { it.clientId == identity.clientId }
            val otherMessages = sourceMessages.filter { it.clientId != identity.clientId }
            // This is evaluated when the popup is composed. onRecall passes a fresh time, so a
            // message whose window closes while the popup is open can still show the option.
            val recallableExists = myMessages.any { it.canRecallAt(System.currentTimeMillis()) }
            // Bounds are looked up by messageId, so a blank id or a bubble that has not reported
            // its bounds yields null here.
            val popupOffset = calculateActionPopupOffset(
                bubbleBounds = messageBounds[targetMessage.messageId],
                containerBounds = chatViewportBounds.value,
                density = density.density
            )

            // Dismissing only sets actionPopupVisible to false and never clears actionTarget. The
            // popup therefore stays composed with visible = false until another message is
            // targeted.
            RoomActionPopup(
                targetMessage = targetMessage,
                visible = actionPopupVisible.value,
                popupOffset = popupOffset,
                selectMode = multiSelectMode.value,
                sourceCount = sourceMessages.size,
                hasOwnMessages = myMessages.isNotEmpty(),
                hasOtherMessages = otherMessages.isNotEmpty(),
                recallableExists = recallableExists,
                onCopy = {
                    copyRoomMessages(context, sourceMessages, imageLabel)
                    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                    actionPopupVisible.value = false
                },
                onShare = {
                    shareRoomMessages(context, sourceMessages, imageLabel)
                    actionPopupVisible.value = false
                },
                onSelect = {
                    if (multiSelectMode.value) {
                        // Leaving select mode also clears the selection, so stale ids never carry
                        // into the next selection.
                        multiSelectMode.value = false
                        selectedIds.value = emptySet()
                    } else {
                        multiSelectMode.value = true
                        // Blank ids are dropped, so entering select mode from a message without an
                        // id starts with an empty selection.
                        selectedIds.value = setOf(targetMessage.messageId).filter { it.isNotBlank() }.toSet()
                    }
                    actionPopupVisible.value = false
                },
                onRecall = {
                    recallRoomMessages(context, session, myMessages, System.currentTimeMillis())
                    selectedIds.value = emptySet()
                    multiSelectMode.value = false
                    actionPopupVisible.value = false
                },
                onDelete = {
                    val deleted = session.deleteMessagesLocally(otherMessages)
                    Toast.makeText(
                        context,
                        if (deleted > 0) "已删除" else "没有可删除的消息",
                        Toast.LENGTH_SHORT
                    ).show()
                    selectedIds.value = emptySet()
                    multiSelectMode.value = false
                    actionPopupVisible.value = false
                },
                onQuote = {
                    quoteTarget.value = targetMessage
                    actionPopupVisible.value = false
                }
            )
        }
        }
    }
}
