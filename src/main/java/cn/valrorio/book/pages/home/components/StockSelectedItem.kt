/*
 * Pairs a selection type string with an optional value of any type.
 */
package cn.valrorio.book.pages.home.components

internal data class StockSelectedItem(
    val type: String,
    val value: Any?
)
