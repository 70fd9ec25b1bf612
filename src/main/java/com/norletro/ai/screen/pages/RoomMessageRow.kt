package com.norletro.ai.screen.pages

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norletro.ai.chat.RoomEnvelope
import com.norletro.ai.chat.RoomIdentity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// One room message: notices as a centred line; others as a bubble (own on the right) under the
// sender and time. A long press opens the actions; a tap toggles selection in select mode, else
// previews an image. The bubble reports its bounds (in root coordinates) for the action popup.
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
        Text(
            message.text,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
            color = colors.onSurfaceVariant
        )
        return
    }
    val own = message.clientId == identity.clientId
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (multiSelectMode) {
            Checkbox(checked = message.messageId in selectedIds, onCheckedChange = { onToggleSelect() })
        }
        Column(modifier = Modifier.weight(1f), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
            val time = if (System.currentTimeMillis() - message.timestamp < 60_000L) roomJustNow
            else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp))
            Text(
                listOf(roomSenderName(message), message.roleTitle, time).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant
            )
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = if (own) colors.primaryContainer else colors.surfaceVariant,
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .onGloballyPositioned { messageBounds[message.messageId] = it.boundsInRoot() }
                    .combinedClickable(
                        onClick = { if (multiSelectMode) onToggleSelect() else if (message.isImage) onPreview() },
                        onLongClick = onOpenAction
                    )
            ) {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    if (message.hasQuote) {
                        val quoted = message.quoteText.ifBlank { if (message.quoteContentType == "image") imageLabel else "" }
                        Text(
                            "${message.quoteDisplayName}: $quoted",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    val bitmap = remember(message.imageLocalPath) {
                        message.imageLocalPath.takeIf { it.isNotBlank() }?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
                    }
                    when {
                        message.isImage && bitmap != null -> Image(bitmap, contentDescription = imageLabel, modifier = Modifier.widthIn(max = 220.dp))
                        message.isImage -> Text(imageLabel)
                        else -> Text(message.text)
                    }
                }
            }
        }
    }
}
