/*
 * One selectable contact row; defaults give id zero, empty texts, unselected.
 */
package cn.valrorio.book.pages.book.customer.selector

internal data class SelectorMember(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val phone: String = "",
    val selected: Boolean = false
)
