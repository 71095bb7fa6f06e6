/*
 * Immutable pair of a string key and a stock flag, compared by value.
 */
package cn.valrorio.book.pages.book.adjust_price.cars

internal data class AdjustPriceCarsTabCache(
    val key: String,
    val isStock: Boolean,
)
