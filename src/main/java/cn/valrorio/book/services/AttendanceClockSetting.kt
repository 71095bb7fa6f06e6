/*
 * Groups a status flag with type and time strings, defaulting to false and empty.
 */
package cn.valrorio.book.services

data class AttendanceClockSetting(
    val status: Boolean = false,
    val type: String = "",
    val time: String = ""
)
