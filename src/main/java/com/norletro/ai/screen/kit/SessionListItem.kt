/*
 * Draws one row of a session list. The row has a tappable area with a round initial avatar, a
 * one-line title and a one-line subtitle, and beside it a separate delete button. The container
 * colour, text colours and title weight all change with the selected flag. A tap, a long press or
 * a delete press can each vibrate first when vibrationEnabled is set, and then call the matching
 * callback. The subtitle joins the count text from messageCountText with the time from
 * formatSessionTime, which is remembered for each updatedAt value.
 */
package com.norletro.ai.screen.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.screen.SidebarSessionItem
import com.norletro.ai.tool.VibrationUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 会话列表项卡片
 *
 * 展示标题、辅助文本与删除按钮。
 */
@Composable
fun SessionListItem(
    session: SidebarSessionItem,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDelete: () -> Unit,
    vibrationEnabled: Boolean = false
) {
    // The context is read here, during composition, because the vibration calls run later inside
    // click lambdas, where LocalContext cannot be read.
    val context = LocalContext.current
    val containerColor = if (selected) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val titleColor = if (selected) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    // When selected, the subtitle uses the title's on-container colour at 78% alpha, so it looks
    // secondary on the same primary container.
    val subtitleColor = if (selected) {
        MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.78f)
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    val newSessionLabel = stringResource(R.string.new_session_avatar)
    val fallbackSessionTitle = stringResource(R.string.session_default_title)
    // A title that is empty or only whitespace, such as "  ", falls back to the default title
    // string, which the title text and the avatar both use.
    val sessionTitle = if (session.title.isBlank()) fallbackSessionTitle else session.title

    val messageCountLabel = messageCountText(session.messageCount)
    // This is keyed on updatedAt, so the time string and its SimpleDateFormat are built again only
    // when the timestamp changes, not on every recomposition.
    val updatedAtText = remember(session.updatedAt) {
        formatSessionTime(session.updatedAt)
    }
    val subtitle = stringResource(
        R.string.session_subtitle_format,
        messageCountLabel,
        updatedAtText
    )
    val deleteContentDescription = stringResource(R.string.delete_session)
    // The avatar takes the title's first character in upper case, so "notes" gives "N".
    // newSessionLabel is used only when sessionTitle is empty.
    val avatarText = remember(sessionTitle, newSessionLabel) {
        sessionTitle.firstOrNull()?.uppercaseChar()?.toString() ?: newSessionLabel
    }

    // clip comes before background so the fill stays inside the 20dp rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(containerColor),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the clickable box all the width the delete button leaves, so presses on
        // the delete icon never reach onClick or onLongClick.
        Box(
            modifier = Modifier
                .weight(1f)
                .combinedClickable(
                    onClick = {
                        if (vibrationEnabled) VibrationUtil.vibrateShort(context)
                        onClick()
                    },
                    onLongClick = {
                        if (vibrationEnabled) VibrationUtil.vibrateMedium(context)
                        onLongClick()
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.62f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = avatarText,
                        color = titleColor,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                // The weighted column takes only the width left beside the avatar, which lets
                // maxLines = 1 with Ellipsis cut long text instead of pushing it out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = sessionTitle,
                        color = titleColor,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Text(
                        text = subtitle,
                        color = subtitleColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        // The delete button sits next to the clickable box, not inside it, so it handles its own
        // press and always vibrates short when vibration is on.
        IconButton(
            onClick = {
                if (vibrationEnabled) VibrationUtil.vibrateShort(context)
                onDelete()
            },
            modifier = Modifier.padding(end = 8.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = deleteContentDescription,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun messageCountText(messageCount: Int): String {
    // 0 and 1 have their own strings. Any other value, negatives included, uses the formatted
    // string with the number, so 5 gives message_count_many filled with 5.
    return when (messageCount) {
        0 -> stringResource(R.string.message_count_none)
        1 -> stringResource(R.string.message_count_one)
        else -> stringResource(R.string.message_count_many, messageCount)
    }
}

/**
 * 格式化会话更新时间。
 */
private fun formatSessionTime(updatedAt: Long): String {
    // The pattern has no year and uses the default locale and time zone. A new formatter is made
    // on each call, so no SimpleDateFormat, which is not thread-safe, is shared.
    val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    return formatter.format(Date(updatedAt))
}
