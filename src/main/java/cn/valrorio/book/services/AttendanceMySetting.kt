/*
 * Groups clock-in and clock-out settings, each defaulting to a new AttendanceClockSetting().
 */
package cn.valrorio.book.services

data class AttendanceMySetting(
    val clockIn: AttendanceClockSetting = AttendanceClockSetting(),
    val clockOut: AttendanceClockSetting = AttendanceClockSetting()
)
