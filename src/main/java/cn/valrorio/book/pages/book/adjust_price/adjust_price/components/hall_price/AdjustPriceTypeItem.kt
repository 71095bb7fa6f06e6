/*
 * Holds a label paired with an integer value.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.hall_price

internal data class AdjustPriceTypeItem(
    val label: String,
    val value: Int
)
