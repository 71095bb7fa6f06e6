/*
 * Pairs a type string with a list of texts, both empty by default.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

data class SoldSelectedTagItem(
    val type: String = "",
    val texts: List<String> = emptyList(),
)
