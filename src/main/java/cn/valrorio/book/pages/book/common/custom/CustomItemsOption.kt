/*
 * Holds an option's id, name and sort value, defaulting to zero or empty.
 */
package cn.valrorio.book.pages.book.common.custom

data class CustomItemsOption(
    val id: Long = 0,
    val itemName: String = "",
    val sort: Int = 0
)
