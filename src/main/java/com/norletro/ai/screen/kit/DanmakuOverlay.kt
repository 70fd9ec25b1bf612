/*
 * Shows incoming room chat messages as captions that scroll across a band at the top of the
 * screen. DanmakuOverlay compares the session's running event total with its own consumed count
 * and turns only the unseen events into ActiveDanmaku entries, which it spreads across rows in
 * turn. MovingDanmakuText slides each entry from the right edge to past the left edge and then
 * removes it through onFinished. The remembered active list, consumed count and row cursor are
 * shared by the collecting effect and the drawing loop. Messages from this client's own clientId
 * are skipped, and system notices show only when the setting allows them.
 */
package com.norletro.ai.screen.kit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletro.ai.chat.RoomChatSession
import com.norletro.ai.chat.RoomEnvelope
import com.norletro.ai.screen.AiChatUiState
import kotlin.math.roundToInt

@Composable
fun DanmakuOverlay(
    state: AiChatUiState,
    session: RoomChatSession,
    modifier: Modifier = Modifier
) {
    // When the overlay is disabled nothing below runs, so no events are consumed and nothing is
    // drawn.
    if (!state.danmakuEnabled) return
    val active = remember { mutableStateListOf<ActiveDanmaku>() }
    // Starts at the current event total, so events already queued when the overlay appears are
    // never replayed.
    val consumed = remember { mutableIntStateOf(session.danmakuEventTotal) }
    // Counts every caption shown so far, and taking it modulo rows fills the rows in turn: with 3
    // rows, captions land on rows 0, 1, 2, 0.
    val rowCursor = remember { mutableIntStateOf(0) }
    val rows = state.danmakuRows.coerceIn(1, 6)
    val maxLength = state.danmakuMaxLength.coerceIn(12, 120)
    // Asks the session to connect so events keep arriving while the overlay is visible; disposing
    // it does nothing.
    DisposableEffect(Unit) { session.ensureConnectedForNotifications(); onDispose { } }
    // Keyed on the running total, which keeps growing after the capped list stops changing size.
    LaunchedEffect(session.danmakuEventTotal, state.danmakuShowSystem, rows, maxLength) {
        // Events added since the last run are the newest ones still in the list; a cleared list
        // yields nothing.
        val fresh = (session.danmakuEventTotal - consumed.intValue).coerceIn(0, session.danmakuEvents.size)
        val newItems = session.danmakuEvents.takeLast(fresh)
        consumed.intValue = session.danmakuEventTotal
        newItems.forEach { envelope ->
            val text = envelope.danmakuText(maxLength)
            // Captions must have visible text and come from another client, and system notices
            // also need the show-system setting.
            if (text.isNotBlank() && envelope.clientId != session.identity.clientId && (state.danmakuShowSystem || !envelope.isSystemNotice)) {
                val row = rowCursor.intValue % rows
                rowCursor.intValue = rowCursor.intValue + 1
                // The nanoTime suffix keeps keys distinct even when the same messageId and
                // timestamp arrive twice.
                active += ActiveDanmaku(
                    id = "${envelope.messageId}_${envelope.timestamp}_${System.nanoTime()}",
                    text = text,
                    row = row
                )
            }
        }
        // Drops the oldest entries beyond 40; a dropped caption leaves composition, so its
        // animation is cancelled.
        while (active.size > 40) active.removeAt(0)
    }
    // The height reserves one row of textSize plus 18 dp for each lane, plus 48 dp; 3 rows at size
    // 16 give 150 dp.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height((rows * (state.danmakuTextSize + 18f)).dp + 48.dp)
            .padding(top = 28.dp)
    ) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        active.forEach { item ->
            key(item.id) {
                MovingDanmakuText(
                    item = item,
                    widthPx = widthPx,
                    textSize = state.danmakuTextSize.coerceIn(12f, 28f),
                    alpha = state.danmakuAlpha.coerceIn(0.24f, 1f),
                    speed = state.danmakuSpeed.coerceIn(0.5f, 3f),
                    onFinished = { active.remove(item) }
                )
            }
        }
    }
}

@Composable
private fun MovingDanmakuText(
    item: ActiveDanmaku,
    widthPx: Float,
    textSize: Float,
    alpha: Float,
    speed: Float,
    onFinished: () -> Unit
) {
    // Keyed on the item id, so each caption keeps its own position while the list around it
    // changes.
    val animatable = remember(item.id) { Animatable(widthPx) }
    val rowHeight = (textSize + 18f).dp
    LaunchedEffect(item.id, widthPx, speed) {
        // Example: speed 1 gives 9000 ms and speed 3 gives 3000 ms, while the clamped lowest
        // speed, 0.5, gives 18000 ms.
        val duration = (9000f / speed).roundToInt().coerceIn(2800, 18000)
        // Jumps back to the right edge whenever the width or speed changes, so the caption
        // restarts its full trip.
        animatable.snapTo(widthPx)
        animatable.animateTo(
            targetValue = -widthPx * 1.35f,
            animationSpec = tween(durationMillis = duration, easing = LinearEasing)
        )
        // Runs only after the animation completes; a cancelled effect throws before reaching it.
        onFinished()
    }
    // The row sets the vertical offset, and the horizontal move happens in the graphics layer
    // without a new layout.
    Box(
        modifier = Modifier
            .offset { IntOffset(0, (item.row * rowHeight.toPx()).roundToInt()) }
            .graphicsLayer { translationX = animatable.value }
            .alpha(alpha)
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.72f))
            .padding(horizontal = 13.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = item.text,
            color = MaterialTheme.colorScheme.inverseOnSurface,
            fontSize = textSize.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

private fun RoomEnvelope.danmakuText(maxLength: Int): String {
    // Uses the first non-blank name of the three and falls back to a fixed label.
    val sender = displayName.ifBlank { nickname }.ifBlank { username }.ifBlank { "匿名用户" }
    // Line breaks and tabs become spaces so the caption stays on one line; this applies only to
    // text messages, not to the image label.
    val content = if (isImage) "图片消息" else text.ifBlank { "消息" }
        .replace(Regex("[\\r\\n\\t]"), " ")
        .trim()
    val full = if (isSystemNotice) content else "$sender：$content"
    // Example: with maxLength 12, a 20-character string becomes its first 12 characters plus "…".
    return if (full.length <= maxLength) full else full.take(maxLength) + "…"
}
