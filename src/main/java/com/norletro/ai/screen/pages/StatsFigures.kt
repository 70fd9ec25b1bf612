/*
 * Derives usage totals from sidebar sessions and builds the calendar grid the heatmap draws. Both
 * functions depend only on their inputs.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.screen.SidebarSessionItem

// Conversation and message totals, and messages per day by their creation time.
internal data class StatsFigures(val conversations: Int, val messages: Int, val perDay: Map<DayKey, Int>)

internal fun statsFigures(sessions: List<SidebarSessionItem>): StatsFigures = StatsFigures(
    conversations = sessions.size,
    messages = sessions.sumOf { it.messageCount },
    perDay = sessions.flatMap { it.messages }.groupingBy { DayKey.fromMillis(it.createdAt) }.eachCount()
)

// Week columns, each Sunday to Saturday, ending with the week that holds today.
internal fun heatmapWeeks(today: DayKey, weeks: Int): List<List<DayKey>> {
    // Example: weeks = 2 starts one week before this week's Sunday, giving 14 days.
    val start = today.previousOrSameSunday().addDays(-7 * (weeks - 1))
    return List(weeks) { week -> List(7) { day -> start.addDays(week * 7 + day) } }
}
