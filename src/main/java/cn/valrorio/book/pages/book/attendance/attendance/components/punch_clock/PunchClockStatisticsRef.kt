/*
 * onStatistics has an empty body, so invoking this reference does nothing.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

fun onStatistics() {
}

val PunchClockStatisticsRef: () -> Unit = ::onStatistics
