/*
 * Member-group record with an id and manager flag; both fields have defaults.
 */
package cn.valrorio.book.pages.book.attendance.member

data class AttendanceMemberGroup(
    val groupId: Long = 0L,
    val manager: Boolean = false,
)
