/*
 * Holds a user's id, name, portrait and phone, all empty by default.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

data class AskoffRecordsUser(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val phone: String = ""
)
