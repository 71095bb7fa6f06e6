/*
 * Immutable value holding a person's user id, name and portrait; defaults on every field allow
 * no-argument construction.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.item

data class ItemShenpiPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = ""
)
