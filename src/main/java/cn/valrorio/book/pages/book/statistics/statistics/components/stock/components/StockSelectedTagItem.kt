/*
 * Immutable tag grouping selected texts under one type; both default to empty.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock.components

data class StockSelectedTagItem(
    val type: String = "",
    val texts: List<String> = emptyList()
)
