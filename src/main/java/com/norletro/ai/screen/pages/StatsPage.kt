/*
 * Shows a stats screen built from state.sessions and the app's launch counter: three tiles with
 * totals and a scrollable heatmap of messages per day. The figures are recomputed only when the
 * sessions list changes, while the launch count is read once when the page enters composition. The
 * heatmap takes its grid of weeks from heatmapWeeks and shades each day against the busiest day's
 * count. Back, from the system or from the arrow button, returns to the chat.
 */
package com.norletro.ai.screen.pages

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide
import com.norletro.ai.AppUsageRegistry
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState
import kotlin.math.ceil

/**
 * 53 columns cover at least a full year, since 52 weeks are only 364 days.
 */
private const val HeatmapWeeks = 53

/** Usage figures: conversations, messages and app launches, and a year of messages per day. */
@Composable
fun StatsPage(
    state: AiChatUiState,
    onShowChat: () -> Unit,
    onFullscreenToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on the sessions list, so the totals follow added or deleted sessions. The launch count
    // below has no key and keeps its first value while the page stays shown.
    val figures = remember(state.sessions) { statsFigures(state.sessions) }
    val launchCount = remember { AppUsageRegistry.launchCount(context) }
    BackHandler(onBack = onShowChat)
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onShowChat) { Icon(Lucide.ArrowLeft, contentDescription = null) }
            Text(stringResource(R.string.stats_page_title), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            FullscreenToggleContent(onFullscreenToggle, state.vibrationEnabled, state.isImmersiveMode)
        }
        Text(stringResource(R.string.stats_page_summary), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile(stringResource(R.string.stats_page_total_conversations), figures.conversations, Modifier.weight(1f))
            StatTile(stringResource(R.string.stats_page_total_messages), figures.messages, Modifier.weight(1f))
            StatTile(stringResource(R.string.stats_page_launch_count), launchCount, Modifier.weight(1f))
        }
        Spacer(Modifier.height(16.dp))
        SettingsGlassPanel {
            Text(stringResource(R.string.stats_page_heatmap_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            StatsHeatmap(figures.perDay)
        }
        Spacer(Modifier.height(110.dp))
    }
}

@Composable
private fun StatTile(label: String, value: Int, modifier: Modifier) {
    SettingsGlassPanel(modifier) {
        Text(value.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

// Rows are weekdays from Sunday, labelled on Monday, Wednesday and Friday; a month label sits over
// the first week of each month. Cells darken in four steps up to the busiest day.
@Composable
private fun StatsHeatmap(perDay: Map<DayKey, Int>) {
    // today is remembered, so a page left open past midnight keeps the old day until it leaves
    // composition.
    val today = remember { DayKey.today() }
    val weeks = remember(today) { heatmapWeeks(today, HeatmapWeeks) }
    // max is taken over all days in perDay, including days outside the 53 weeks shown, so the
    // shades are relative to that busiest day.
    val max = perDay.values.maxOrNull() ?: 0
    val colors = MaterialTheme.colorScheme
    // Row 0 is Sunday, so rows 1, 3 and 5 are Monday, Wednesday and Friday. The other rows get an
    // empty label that still keeps the 12dp row height.
    val dayLabels = mapOf(1 to stringResource(R.string.stats_page_dow_mon), 3 to stringResource(R.string.stats_page_dow_wed), 5 to stringResource(R.string.stats_page_dow_fri))
    val cell = Modifier.size(12.dp)
    Row {
        // The 18dp top padding equals the 15dp month label box plus the 3dp spacing, so the day
        // labels line up with the cell rows.
        Column(Modifier.padding(top = 18.dp, end = 4.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            repeat(7) { row -> Box(Modifier.height(12.dp)) { Text(dayLabels[row].orEmpty(), style = MaterialTheme.typography.labelSmall) } }
        }
        // A scroll start of Int.MAX_VALUE is clamped to the end, so the newest weeks are visible
        // first on narrow screens.
        Row(Modifier.horizontalScroll(rememberScrollState(Int.MAX_VALUE)), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            weeks.forEachIndexed { index, week ->
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // A column gets a month label when its Sunday falls in a different month from
                    // the previous column's Sunday. The first column is always labelled.
                    val newMonth = index == 0 || week.first().month != weeks[index - 1].first().month
                    Box(Modifier.width(12.dp).height(15.dp)) {
                        // The unbounded wrapContentWidth lets the label draw past its 12dp box
                        // across the next columns without wrapping.
                        if (newMonth) Text(week.first().monthLabel(), modifier = Modifier.wrapContentWidth(unbounded = true, align = Alignment.Start), softWrap = false, style = MaterialTheme.typography.labelSmall)
                    }
                    week.forEach { day ->
                        val count = perDay[day] ?: 0
                        // Future days are fully transparent, so they keep their space but stay
                        // hidden. The max == 0 check guards the division. Example: with max 10,
                        // counts 1 and 2 give alpha 0.25, count 3 gives ceil(1.2) = 2 and alpha
                        // 0.5, and count 10 gives 1.0.
                        val color = when {
                            day.isAfter(today) -> colors.surface.copy(alpha = 0f)
                            count == 0 || max == 0 -> colors.surfaceVariant
                            else -> colors.primary.copy(alpha = ceil(4.0 * count / max).toFloat() / 4f)
                        }
                        Box(cell.background(color, RoundedCornerShape(3.dp)))
                    }
                }
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.stats_page_heatmap_less), style = MaterialTheme.typography.labelSmall)
        // The legend repeats the empty colour used for zero and the four alpha steps of the cells.
        listOf(0f, 0.25f, 0.5f, 0.75f, 1f).forEach { alpha ->
            Box(Modifier.padding(horizontal = 2.dp).size(10.dp).background(if (alpha == 0f) colors.surfaceVariant else colors.primary.copy(alpha = alpha), RoundedCornerShape(2.dp)))
        }
        Text(stringResource(R.string.stats_page_heatmap_more), style = MaterialTheme.typography.labelSmall)
    }
}
