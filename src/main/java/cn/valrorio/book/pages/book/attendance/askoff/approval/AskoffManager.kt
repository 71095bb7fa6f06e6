/*
 * Holds a manager entry: user id, manager flag, role, portrait and name.
 */
package cn.valrorio.book.pages.book.attendance.askoff.approval

data class AskoffManager(
    val userId: Long = 0,
    val manager: Boolean = false,
    val role: String = "",
    val portrait: String = "",
    val name: String = ""
)
