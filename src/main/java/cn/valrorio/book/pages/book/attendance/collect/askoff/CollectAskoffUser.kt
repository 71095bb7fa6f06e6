/*
 * Identifies a leave requester by id, name, portrait and phone. Defaults give an empty user.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

data class CollectAskoffUser(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val phone: String = ""
)
