package com.norletro.ai.screen.pages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.chat.RoomChatSession
import com.norletro.ai.chat.RoomEnvelope
import kotlin.math.roundToInt

private const val ACTION_POPUP_WIDTH_DP = 168f
private const val ACTION_POPUP_HEIGHT_DP = 264f
private const val ACTION_POPUP_MARGIN_DP = 8f

// In select mode the actions apply to the selected messages in list order; otherwise, or with
// nothing selected, to the target alone.
internal fun actionMessages(
    target: RoomEnvelope,
    messages: List<RoomEnvelope>,
    selectedIds: Set<String>,
    multiSelectMode: Boolean
): List<RoomEnvelope> {
    if (!multiSelectMode || selectedIds.isEmpty()) return listOf(target)
    return messages.filter { it.messageId in selectedIds }
}

// The same window RoomChatSession.recallMessages applies.
internal fun RoomEnvelope.canRecallAt(now: Long): Boolean =
    messageId.isNotBlank() && !isSystemNotice && now - timestamp <= RoomChatSession.RECALL_LIMIT_MILLIS

// Popup position inside the chat viewport: below the bubble when it fits, else above it, kept
// within the viewport. Unknown bounds put it at the viewport's top-left corner.
internal fun calculateActionPopupOffset(bubbleBounds: Rect?, containerBounds: Rect?, density: Float): IntOffset {
    if (bubbleBounds == null || containerBounds == null) return IntOffset.Zero
    val width = ACTION_POPUP_WIDTH_DP * density
    val height = ACTION_POPUP_HEIGHT_DP * density
    val margin = ACTION_POPUP_MARGIN_DP * density
    val below = bubbleBounds.bottom - containerBounds.top + margin
    val y = if (below + height <= containerBounds.height) below else bubbleBounds.top - containerBounds.top - margin - height
    val x = bubbleBounds.left - containerBounds.left
    return IntOffset(
        x.coerceAtMost(containerBounds.width - width).coerceAtLeast(0f).roundToInt(),
        y.coerceAtMost(containerBounds.height - height).coerceAtLeast(0f).roundToInt()
    )
}

@Composable
internal fun RoomActionPopup(
    targetMessage: RoomEnvelope,
    visible: Boolean,
    popupOffset: IntOffset,
    selectMode: Boolean,
    sourceCount: Int,
    hasOwnMessages: Boolean,
    hasOtherMessages: Boolean,
    recallableExists: Boolean,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onSelect: () -> Unit,
    onRecall: () -> Unit,
    onDelete: () -> Unit,
    onQuote: () -> Unit
) {
    if (!visible) return
    Surface(
        modifier = Modifier.offset { popupOffset }.width(ACTION_POPUP_WIDTH_DP.dp),
        shape = RoundedCornerShape(14.dp),
        tonalElevation = 6.dp,
        shadowElevation = 6.dp
    ) {
        Column {
            RoomActionItem(stringResource(R.string.copy), onCopy)
            RoomActionItem(stringResource(R.string.room_action_share), onShare)
            if (!selectMode && sourceCount == 1 && !targetMessage.isSystemNotice) {
                RoomActionItem(stringResource(R.string.room_action_quote), onQuote)
            }
            RoomActionItem(stringResource(if (selectMode) R.string.room_action_cancel_select else R.string.room_action_select), onSelect)
            if (hasOwnMessages && recallableExists) RoomActionItem(stringResource(R.string.room_action_recall), onRecall)
            if (hasOtherMessages) RoomActionItem(stringResource(R.string.delete), onDelete)
        }
    }
}

@Composable
private fun RoomActionItem(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 11.dp)
    )
}

internal fun roomSenderName(message: RoomEnvelope): String =
    message.displayName.ifBlank { message.nickname }.ifBlank { message.username }

// One message gives its own text; several give one "sender: text" line each. Images stand as
// imageLabel.
internal fun roomMessagesText(messages: List<RoomEnvelope>, imageLabel: String): String {
    fun body(message: RoomEnvelope) = if (message.isImage && !message.isRecalledNotice) imageLabel else message.text
    return messages.singleOrNull()?.let(::body)
        ?: messages.joinToString("\n") { if (it.isSystemNotice) it.text else "${roomSenderName(it)}: ${body(it)}" }
}

internal fun copyRoomMessages(context: Context, messages: List<RoomEnvelope>, imageLabel: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.clipboard_label), roomMessagesText(messages, imageLabel)))
}

internal fun shareRoomMessages(context: Context, messages: List<RoomEnvelope>, imageLabel: String) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, roomMessagesText(messages, imageLabel))
    context.startActivity(Intent.createChooser(intent, null))
}

// Only messages still inside the recall window are sent; the session checks again.
internal fun recallRoomMessages(context: Context, session: RoomChatSession, messages: List<RoomEnvelope>, now: Long) {
    val ids = messages.filter { it.canRecallAt(now) }.map { it.messageId }
    val recalled = ids.isNotEmpty() && session.recallMessages(ids)
    Toast.makeText(
        context,
        context.getString(if (recalled) R.string.room_recall_done else R.string.room_recall_failed),
        Toast.LENGTH_SHORT
    ).show()
}
