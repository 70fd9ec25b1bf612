/*
 * Tests three page helpers. statsFigures counts conversations, messages and messages per calendar
 * day. heatmapWeeks lays out whole Sunday-first weeks that end with today's week. buildPrompt
 * joins the drawing fields into one prompt text, with the separators and labels passed in through
 * DrawingPromptStrings.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.model.ChatMessage
import com.norletro.ai.screen.SidebarSessionItem
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StatsAndDrawingPromptTest {
    /**
     * GregorianCalendar counts months from zero, so month - 1 lets the tests write 1 to 12; times
     * are in the default time zone.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int) = GregorianCalendar(year, month - 1, day, hour, 0).timeInMillis

    @Test
    fun statsCountSessionsMessagesAndMessagesPerDay() {
        val sessions = listOf(
            SidebarSessionItem("a", "A", 3, 0L, listOf(ChatMessage(createdAt = at(2026, 3, 1, 9)), ChatMessage(createdAt = at(2026, 3, 1, 23)), ChatMessage(createdAt = at(2026, 3, 2, 0)))),
            SidebarSessionItem("b", "B", 2, 0L)
        )
        val figures = statsFigures(sessions)
        assertEquals(2, figures.conversations)
        // 5 is the sum of the stated counts 3 and 2, not the number of listed messages, since b
        // lists none.
        assertEquals(5, figures.messages)
        // Per-day counts come from the listed messages: 9:00 and 23:00 on 1 March fall on one day,
        // and midnight starts 2 March.
        assertEquals(mapOf(DayKey(2026, 3, 1) to 2, DayKey(2026, 3, 2) to 1), figures.perDay)
    }

    @Test
    fun heatmapWeeksRunSundayToSaturdayAndEndWithTodaysWeek() {
        val today = DayKey(2026, 12, 16)
        val weeks = heatmapWeeks(today, 53)
        assertEquals(53, weeks.size)
        assertTrue(weeks.all { it.size == 7 && it.first() == it.first().previousOrSameSunday() })
        // The 16th is three days after Sunday the 13th, so the last week starts there.
        assertEquals(DayKey(2026, 12, 13), weeks.last().first())
        // Weeks are contiguous: the day after week 52's Saturday is week 53's Sunday.
        assertEquals(weeks[51].last().addDays(1), weeks[52].first())
        assertTrue(today in weeks.last())
    }

    @Test
    fun promptJoinsFilledFieldsAndFallsBackToTheDefaultNegative() {
        val strings = DrawingPromptStrings("画面：", "，", "，高清", "（比例 ", "）", "反向提示词：", "模糊")
        // Fields are trimmed and blank ones dropped. The ratio is wrapped in its prefix and
        // suffix, and a blank negative falls back to the default one.
        assertEquals("画面：一只猫，油画，高清（比例 16:9）\n反向提示词：模糊", strings.buildPrompt(" 一只猫 ", "油画", "", " ", "16:9", " "))
        assertEquals("画面：一只猫，高清\n反向提示词：多余手指", strings.buildPrompt("一只猫", "", "", "", "", "多余手指"))
        // An empty subject gives an empty prompt even when the ratio and negative are filled.
        assertEquals("", strings.buildPrompt("", "", "", "", "1:1", "x"))
    }
}
