/*
 * Holds an attendance group's settings; every field has a default, so no-argument construction
 * works.
 */
package cn.valrorio.book.services

data class AttendanceGroup(
    val name: String = "",
    val exclude: List<Long> = listOf(),
    val attendanceType: String = "",
    val workTime: AttendanceWorkTime = AttendanceWorkTime(),
    val clockType: String = "",
    val addressList: List<AttendanceAddress> = listOf()
)
