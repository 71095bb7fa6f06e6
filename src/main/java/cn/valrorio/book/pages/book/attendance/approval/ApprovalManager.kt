/*
 * Immutable person record; every field defaults to zero, false or empty when not given.
 */
package cn.valrorio.book.pages.book.attendance.approval

data class ApprovalManager(
    val userId: Long = 0L,
    val manager: Boolean = false,
    val role: String = "",
    val portraitUrl: String = "",
    val name: String = ""
)
