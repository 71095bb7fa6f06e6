/*
 * Describes one manager entry by user id, name, role text and manager flag.
 */
package cn.valrorio.book.pages.book.attendance.group

data class AttendanceManagerItem(
    val userId: Long = 0L,
    val name: String = "",
    val role: String = "",
    val manager: Boolean = false
)
