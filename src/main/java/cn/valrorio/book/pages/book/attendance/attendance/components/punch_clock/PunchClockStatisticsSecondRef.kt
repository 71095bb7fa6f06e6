/*
 * A second function value pointing at the same empty onStatistics.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

val PunchClockStatisticsSecondRef: () -> Unit = ::onStatistics
