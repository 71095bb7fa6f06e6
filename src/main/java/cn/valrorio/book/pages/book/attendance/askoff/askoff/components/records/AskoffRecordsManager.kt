/*
 * Holds a user id, manager flag and role, each with an empty default.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

data class AskoffRecordsManager(
    val userId: Long = 0L,
    val manager: Boolean = false,
    val role: String = ""
)
