/*
 * Describes a person on an askoff record by id, name, portrait and phone.
 */
package cn.valrorio.book.pages.book.attendance.askoff.approval

data class AskoffUser(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val phone: String = ""
)
