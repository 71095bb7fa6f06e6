/*
 * Member record with id, name, portrait and open flag; all fields defaulted.
 */
package cn.valrorio.book.pages.book.attendance.member

data class AttendanceMemberItem(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val open: Boolean = false,
)
