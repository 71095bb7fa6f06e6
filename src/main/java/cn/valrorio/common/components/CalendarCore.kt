/*
 * Builds a 42-cell month grid around a date: the previous month's trailing days, every day of the
 * month, then next-month days to fill six rows of seven. Only the month's own days get the flags:
 * the construction-time date, the start and end bounds, selected extra info and range marks.
 * setDate and setMultiple both end in getWeek. getWeek rebuilds canlender and weeks from the
 * current selected, startDate, endDate, range and multipleStatus values, so change those before
 * calling either method. getInfo only searches the last grid built.
 */
package cn.valrorio.common.components

import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.max

internal class CalendarCore(options: CalendarCoreOptions = CalendarCoreOptions()) {
    /**
     * Captured once at construction and never refreshed; currentMonthDays marks the cell whose
     * fullDate matches it as isDay.
     */
    var date: CalendarDateInfo = getDate()
    var selected: List<CalendarSelectInfo> = options.selected
    var startDate: String = options.startDate
    var endDate: String = options.endDate
    var range: Boolean = options.range
    /**
     * Range endpoints in click order plus data, every day between them inclusive; begins fully
     * cleared.
     */
    var multipleStatus: CalendarMultipleStatus = CalendarMultipleStatus("", "", emptyList())

    var weeks: List<List<CalendarWeekCell>> = emptyList()

    /**
     * Flat grid, filled only by getWeek; it stays empty until setDate or setMultiple has run.
     */
    var canlender: List<CalendarWeekCell> = emptyList()

    var selectDate: CalendarDateInfo = date

    fun setDate(date: String) {
        selectDate = getDate(date)
        getWeek(selectDate.fullDate)
    }

    fun getDate(
        date: String = "",
        addDayCount: Int = 0,
        mode: CalendarAddMode = CalendarAddMode.DAY,
    ): CalendarDateInfo {
        val calendar = parseCalendarDate(date)

        when (mode) {
            CalendarAddMode.DAY -> calendar.add(Calendar.DATE, addDayCount)
            // On the 31st, MONTH mode shifts by days instead, so adding 1 gives the next day
            // rather than a clamped end of the next month.
            CalendarAddMode.MONTH -> if (calendar.get(Calendar.DATE) == 31) {
                calendar.add(Calendar.DATE, addDayCount)
            } else {
                calendar.add(Calendar.MONTH, addDayCount)
            }

            CalendarAddMode.YEAR -> calendar.add(Calendar.YEAR, addDayCount)
        }

        return toCalendarDateInfo(calendar)
    }

    fun getInfo(date: String = ""): CalendarWeekCell {
        val value = getDate(date)
        // The match can be a disabled spillover cell; a date outside the grid yields the blank
        // cell.
        return canlender.firstOrNull { it.fullDate == value.fullDate } ?: createEmptyCell()
    }

    fun setMultiple(fullDate: String) {
        if (!range) return

        val begin = multipleStatus.before
        val end = multipleStatus.after

        // Three-click cycle: the first click sets before, the second sets after and spans the days
        // in date order, and a third clears everything without keeping the clicked day.
        multipleStatus = when {
            begin.isNotEmpty() && end.isNotEmpty() -> CalendarMultipleStatus("", "", emptyList())
            begin.isEmpty() -> multipleStatus.copy(before = fullDate)
            dateCompare(begin, fullDate) -> CalendarMultipleStatus(
                before = begin,
                after = fullDate,
                data = getDateAll(begin, fullDate),
            )

            else -> CalendarMultipleStatus(
                before = begin,
                after = fullDate,
                data = getDateAll(fullDate, begin),
            )
        }

        // Rebuilds around the clicked day's month so the new marks appear.
        getWeek(fullDate)
    }

    private fun getLastMonthDays(firstDay: Int, full: CalendarDateInfo): List<CalendarWeekCell> {
        val dateArr = mutableListOf<CalendarWeekCell>()
        repeat(firstDay) { index ->
            val day = firstDay - index
            // A lenient day of zero or less rolls back into the previous month. For example,
            // firstDay 3 at index 0 gives day 3, so dayOfMonth is the third-to-last day of that
            // month; cells come oldest first.
            val dayOfMonth = GregorianCalendar(full.year, full.month.toInt() - 1, -day + 1).get(Calendar.DATE)
            val last = toCalendarDateInfo(
                GregorianCalendar(full.year, full.month.toInt() - 2, dayOfMonth),
            )

            dateArr += CalendarWeekCell(
                fullDate = last.fullDate,
                date = dayOfMonth.toString(),
                month = last.month,
                disable = true,
            )
        }
        return dateArr
    }

    private fun currentMonthDays(dateData: Int, full: CalendarDateInfo): List<CalendarWeekCell> {
        val dateArr = mutableListOf<CalendarWeekCell>()
        val now = date.fullDate

        for (i in 1..dateData) {
            val day = i.toString().padStart(2, '0')
            val fullDate = "${full.year}-${full.month}-$day"
            val info = selected.firstOrNull { dateEqual(fullDate, it.date) }
            // Empty bounds mean no limit; both comparisons are inclusive, so the bound days
            // themselves stay enabled.
            val isDay = if (startDate.isNotEmpty()) dateCompare(startDate, fullDate) else true
            val endDay = if (endDate.isNotEmpty()) dateCompare(fullDate, endDate) else true
            val multi = range && multipleStatus.data.any { dateEqual(it, fullDate) }
            val beforeMultiple = dateEqual(multipleStatus.before, fullDate)
            val afterMultiple = dateEqual(multipleStatus.after, fullDate)

            dateArr += CalendarWeekCell(
                fullDate = fullDate,
                date = i.toString(),
                year = full.year,
                month = full.month,
                isDay = now == fullDate,
                disable = !isDay || !endDay,
                multiple = if (range) multi else false,
                beforeMultiple = beforeMultiple,
                afterMultiple = afterMultiple,
                extraInfo = info,
            )
        }

        return dateArr
    }

    private fun getNextMonthDays(surplus: Int, full: CalendarDateInfo): List<CalendarWeekCell> {
        val dateArr = mutableListOf<CalendarWeekCell>()
        for (i in 1..surplus) {
            val next = toCalendarDateInfo(
                GregorianCalendar(full.year, full.month.toInt(), i),
            )

            dateArr += CalendarWeekCell(
                fullDate = next.fullDate,
                date = i.toString(),
                month = next.month,
                disable = true,
            )
        }
        return dateArr
    }

    private fun dateCompare(startDate: String, endDate: String): Boolean {
        return parseCalendarDate(startDate).timeInMillis <= parseCalendarDate(endDate).timeInMillis
    }

    private fun dateEqual(before: String, after: String): Boolean {
        // Unset range endpoints are empty, so they never match a day.
        if (before.isEmpty() || after.isEmpty()) return false
        return parseCalendarDate(before).timeInMillis == parseCalendarDate(after).timeInMillis
    }

    private fun getDateAll(begin: String, end: String): List<String> {
        val arr = mutableListOf<String>()
        val startCalendar = parseCalendarDate(begin)
        val endCalendar = parseCalendarDate(end)

        // Inclusive at both ends; if begin is after end, the list is empty.
        while (startCalendar.timeInMillis <= endCalendar.timeInMillis) {
            arr += toCalendarDateInfo(startCalendar).fullDate
            startCalendar.add(Calendar.DATE, 1)
        }

        return arr
    }

    private fun getWeek(dateData: String) {
        val full = getDate(dateData)
        // Sunday is column 0, so this is the count of leading previous-month cells, from 0 to 6.
        val firstDay = GregorianCalendar(full.year, full.month.toInt() - 1, 1).get(Calendar.DAY_OF_WEEK) - 1
        // Day zero of the next month is this month's last day, so this is the month's length, for
        // example 29 for a leap-year February.
        val dateData = GregorianCalendar(full.year, full.month.toInt(), 0).get(Calendar.DATE)

        val lastMonthDays = getLastMonthDays(firstDay, full)
        val currentMonthDays = currentMonthDays(dateData, full)
        // Fill up to six rows of seven days
        val nextMonthDaysCount = max(0, 42 - lastMonthDays.size - currentMonthDays.size)
        val nextMonthDays = getNextMonthDays(nextMonthDaysCount, full)

        canlender = lastMonthDays + currentMonthDays + nextMonthDays
        weeks = canlender.chunked(7)
    }

    companion object {
        /**
         * Fallback that getInfo returns when no grid cell matches.
         */
        fun createEmptyCell(): CalendarWeekCell {
            return CalendarWeekCell(
                fullDate = "",
                date = "",
                year = 0,
                month = "",
                isDay = false,
                disable = false,
                multiple = false,
                beforeMultiple = false,
                afterMultiple = false,
            )
        }
    }
}
