/*
 * Wraps the punch-clock attendance setting and defaults to a newly built default setting.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

internal data class PunchClockAttendanceData(
    val setting: PunchClockAttendanceSetting = PunchClockAttendanceSetting()
)
