/*
 * Holds one selection as a type string paired with an untyped, nullable value.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

internal data class SoldSelectedItem(
    val type: String,
    val value: Any?
)
