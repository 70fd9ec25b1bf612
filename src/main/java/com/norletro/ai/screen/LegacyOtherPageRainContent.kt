/*
 * Shows one row inside a caller's Column that leads the user to the rain dialog, with an icon
 * badge, a title with a short description, and an outlined button. The class holds only the click
 * callback and keeps no state. Content is an extension on ColumnScope, so it can only be called
 * from within a Column's content lambda.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Sparkles
import com.norletro.ai.R

class LegacyOtherPageRainContent(
  private val onShowRainDialog: () -> Unit,
) {
  @Composable
  fun ColumnScope.Content() {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconBadge(icon = Lucide.Sparkles)
      // weight(1f) gives the text column all width left after the badge, the button and the 14dp
      // gaps, so long text wraps instead of pushing the button out of the row.
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = stringResource(R.string.rain_ai_title),
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.titleMedium,
        )
        // The description is capped at three lines and then ellipsized, which keeps the row height
        // bounded whatever the string resource holds.
        Text(
          text = stringResource(R.string.rain_ai_desc),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          maxLines = 3,
          overflow = TextOverflow.Ellipsis,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // The callback is passed straight to onClick, so each tap calls onShowRainDialog once with
      // no checks here.
      OutlinedButton(
        onClick = onShowRainDialog,
        shape = RoundedCornerShape(18.dp),
        content = { Text(text = stringResource(R.string.rain_ai_button)) },
      )
    }
  }
}
