/*
 * Holds an attendance status text and a group ID, with group 0 by default.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

internal data class MyCollectAttendanceSetting(
    val status: String = "关闭",
    val groupId: Long = 0
)
