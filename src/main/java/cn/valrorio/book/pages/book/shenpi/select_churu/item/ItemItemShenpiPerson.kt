/*
 * Describes one person by a numeric user id, a name and a portrait string, with the id defaulting
 * to zero.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu.item

data class ItemItemShenpiPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = ""
)
