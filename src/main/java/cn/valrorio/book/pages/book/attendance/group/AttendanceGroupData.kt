/*
 * Carries one attendance group's id, name and manager flag, along with its raw map.
 */
package cn.valrorio.book.pages.book.attendance.group

data class AttendanceGroupData(
    val groupId: Long = 0L,
    val name: String = "",
    val manager: Boolean = false,
    val raw: Map<String, Any?> = emptyMap()
)
