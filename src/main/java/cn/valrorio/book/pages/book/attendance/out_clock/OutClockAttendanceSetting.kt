/*
 * Pairs an attendance group id with its out-clock setting, both defaulted.
 */
package cn.valrorio.book.pages.book.attendance.out_clock

internal data class OutClockAttendanceSetting(
    val groupId: Long = 0,
    val outSetting: OutClockOutSetting = OutClockOutSetting()
)
