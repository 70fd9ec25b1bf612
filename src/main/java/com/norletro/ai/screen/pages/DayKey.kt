/*
 * Holds a calendar date as year, 1-based month and day. Every calculation rebuilds a midnight
 * GregorianCalendar in the default time zone, changes it, and reads the fields back into a new
 * DayKey.
 */
package com.norletro.ai.screen.pages

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

internal data class DayKey(
    val year: Int,
    val month: Int,
    val day: Int,
) {
    fun addDays(days: Int): DayKey {
        val calendar = calendar()
        calendar.add(Calendar.DAY_OF_YEAR, days)
        return fromCalendar(calendar)
    }

    fun previousOrSameSunday(): DayKey {
        val calendar = calendar()
        // Steps back one day at a time, at most six steps; a Sunday returns itself.
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
        return fromCalendar(calendar)
    }

    /**
     * Compares the midnight instants of both dates, so equal dates give false.
     */
    fun isAfter(other: DayKey): Boolean = calendar().timeInMillis > other.calendar().timeInMillis

    fun monthLabel(): String {
        // January returns the year as text; any other month returns the default locale's short
        // month name.
        if (month == 1) return year.toString()
        val calendar = calendar()
        return SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.time)
    }

    /**
     * Converts the 1-based month to Calendar's 0-based month; lenient GregorianCalendar rolls
     * out-of-range days into later months.
     */
    private fun calendar(): Calendar = GregorianCalendar(year, month - 1, day).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    companion object {
        fun today(): DayKey = fromCalendar(Calendar.getInstance())

        /**
         * Reads the instant in the device's default time zone, so one millis value can fall on
         * different days.
         */
        fun fromMillis(epochMillis: Long): DayKey = Calendar.getInstance().run {
            timeInMillis = epochMillis
            fromCalendar(this)
        }

        private fun fromCalendar(calendar: Calendar): DayKey = DayKey(
            year = calendar.get(Calendar.YEAR),
            month = calendar.get(Calendar.MONTH) + 1,
            day = calendar.get(Calendar.DAY_OF_MONTH),
        )
    }
}
