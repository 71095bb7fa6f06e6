/*
 * Holds a status text and a group id. A default instance has groupId 0.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

internal data class MyStatisticsAttendanceSettingLite(
    val status: String = "关闭",
    val groupId: Long = 0,
)
