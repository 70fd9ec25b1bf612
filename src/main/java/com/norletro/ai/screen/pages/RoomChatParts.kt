package com.norletro.ai.screen.pages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.norletro.ai.chat.RoomChatSession
import com.norletro.ai.chat.RoomEnvelope
import com.norletro.ai.chat.RoomIdentity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The messages an action works on: the selection in select mode, else the tapped message.
internal fun actionMessages(
    target: RoomEnvelope,
    messages: List<RoomEnvelope>,
    selectedIds: Set<String>,
    multiSelectMode: Boolean
): List<RoomEnvelope> =
    if (multiSelectMode && selectedIds.isNotEmpty()) messages.filter { it.messageId in selectedIds } else listOf(target)

// The session's own rule: a non-notice message within the recall limit.
internal fun RoomEnvelope.canRecallAt(now: Long): Boolean =
    !isSystemNotice && !recalled && now - timestamp <= RoomChatSession.RECALL_LIMIT_MILLIS

// Above the bubble, inside the container; the top left of the container when either is unknown.
internal fun calculateActionPopupOffset(bubbleBounds: Rect?, containerBounds: Rect?, density: Float): IntOffset {
    if (bubbleBounds == null || containerBounds == null) return IntOffset.Zero
    val x = (bubbleBounds.left - containerBounds.left).coerceAtLeast(0f)
    val y = (bubbleBounds.top - containerBounds.top - 52f * density).coerceAtLeast(0f)
    return IntOffset(x.toInt(), y.toInt())
}

private fun roomMessagesText(messages: List<RoomEnvelope>, imageLabel: String): String =
    messages.joinToString("\n") { "${it.displayName}: ${if (it.isImage) imageLabel else it.text}" }

internal fun copyRoomMessages(context: Context, messages: List<RoomEnvelope>, imageLabel: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("room", roomMessagesText(messages, imageLabel)))
}

internal fun shareRoomMessages(context: Context, messages: List<RoomEnvelope>, imageLabel: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, roomMessagesText(messages, imageLabel))
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

internal fun recallRoomMessages(context: Context, session: RoomChatSession, messages: List<RoomEnvelope>, now: Long) {
    val sent = session.recallMessages(messages.filter { it.canRecallAt(now) }.map { it.messageId })
    Toast.makeText(context, if (sent) "已撤回" else "没有可撤回的消息", Toast.LENGTH_SHORT).show()
}

// The row of actions over the tapped bubble; only the actions that apply are offered. A tap
// outside dismisses it.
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
    onQuote: () -> Unit,
    onDismiss: () -> Unit = {}
) {
    if (!visible) return
    Popup(offset = popupOffset, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(shape = RoundedCornerShape(18.dp), tonalElevation = 6.dp, shadowElevation = 6.dp) {
            Row {
                TextButton(onClick = onCopy) { Text("复制") }
                TextButton(onClick = onShare) { Text("分享") }
                TextButton(onClick = onSelect) { Text(if (selectMode) "取消多选" else "多选") }
                if (hasOwnMessages && recallableExists) TextButton(onClick = onRecall) { Text("撤回") }
                if (hasOtherMessages) TextButton(onClick = onDelete) { Text("删除") }
                if (sourceCount == 1 && !targetMessage.isSystemNotice) TextButton(onClick = onQuote) { Text("引用") }
            }
        }
    }
}

private fun roomImageBytes(message: RoomEnvelope): ByteArray? = when {
    message.imageLocalPath.isNotBlank() && File(message.imageLocalPath).isFile -> File(message.imageLocalPath).readBytes()
    message.imageBase64.isNotBlank() -> runCatching { Base64.decode(message.imageBase64, Base64.DEFAULT) }.getOrNull()
    else -> null
}

// One room message: notices centred; own bubbles on the right. A tap selects in select mode or
// opens an image; a long press opens the actions. The bubble reports its bounds for the popup.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageRow(
    message: RoomEnvelope,
    identity: RoomIdentity,
    roomJustNow: String,
    imageLabel: String,
    multiSelectMode: Boolean,
    selectedIds: Set<String>,
    messageBounds: SnapshotStateMap<String, Rect>,
    onToggleSelect: () -> Unit,
    onOpenAction: () -> Unit,
    onPreview: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    if (message.isSystemNotice) {
        Text(message.text, modifier = Modifier.fillMaxWidth(), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
        return
    }
    val own = message.clientId == identity.clientId
    val selected = multiSelectMode && message.messageId in selectedIds
    val time = if (System.currentTimeMillis() - message.timestamp < 60_000L) roomJustNow else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp))
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
        Text("${message.displayName}  $time", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = if (selected) colors.tertiaryContainer else if (own) colors.primaryContainer else colors.surfaceVariant,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .onGloballyPositioned { messageBounds[message.messageId] = it.boundsInRoot() }
                .combinedClickable(
                    onClick = { if (multiSelectMode) onToggleSelect() else if (message.isImage) onPreview() },
                    onLongClick = onOpenAction
                )
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (message.hasQuote) {
                    Text("${message.quoteDisplayName}: ${if (message.quoteContentType == "image") imageLabel else message.quoteText}", maxLines = 2, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                val bitmap = remember(message.messageId, message.imageLocalPath) { roomImageBytes(message)?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
                if (message.isImage && bitmap != null) {
                    Image(bitmap, contentDescription = imageLabel, modifier = Modifier.widthIn(max = 220.dp))
                } else {
                    Text(if (message.isImage) imageLabel else message.text, fontWeight = FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
