/*
 * Immutable person record with a manager flag; each field defaults to zero, false or empty.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

internal data class AskoffManager(
    val userId: Long = 0,
    val manager: Boolean = false,
    val role: String = "",
    val portrait: String = "",
    val name: String = ""
)
