/*
 * Immutable record of a name and a date, with the date kept as a plain string rather than a parsed
 * type.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.item

data class ShenpiDeleteInfo(
    val name: String = "",
    val date: String = ""
)
