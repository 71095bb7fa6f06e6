/*
 * Describes one group member by user id and name.
 */
package cn.valrorio.book.pages.book.attendance.group

data class AttendanceMemberItem(
    val userId: Long = 0L,
    val name: String = ""
)
