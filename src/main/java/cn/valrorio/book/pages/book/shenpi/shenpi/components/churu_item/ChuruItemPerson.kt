/*
 * Holds a user id, name and portrait, which default to 0 and empty strings.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_item

data class ChuruItemPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = ""
)
