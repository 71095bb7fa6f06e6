/*
 * Describes one group member: user id, manager flag and role.
 */
package cn.valrorio.book.pages.book.attendance.attendance

internal data class AttendanceGroupItem(
    val userId: Long = 0,
    val manager: Boolean = false,
    val role: String = ""
)
