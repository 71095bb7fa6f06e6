/*
 * Holds one member's id, name and portrait, with defaults so an empty item needs no arguments.
 */
package cn.valrorio.book.pages.book.common.attendance_member

internal data class AttendanceRouteMemberItem(
  val userId: Long = 0,
  val name: String = "",
  val portrait: String = ""
)
