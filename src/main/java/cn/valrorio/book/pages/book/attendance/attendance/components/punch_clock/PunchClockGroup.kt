/*
 * Describes a punch-clock group: its name, type strings, work time and attendance addresses.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

/**
 * Strings default to empty and the address list defaults to an empty list, never null.
 */
internal data class PunchClockGroup (
    val name :String = "",
    val attendanceType : String = "",
    val workTime: PunchClockWorkTime = PunchClockWorkTime(),
    val clockType: String = "",
    val addressList: List<PunchClockAttendanceAddress> = listOf()
)
