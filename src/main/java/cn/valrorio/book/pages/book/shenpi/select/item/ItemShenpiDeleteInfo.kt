/*
 * Immutable pair of name and date strings; defaults allow construction with no arguments.
 */
package cn.valrorio.book.pages.book.shenpi.select.item

data class ItemShenpiDeleteInfo(
    val name: String = "",
    val date: String = ""
)
