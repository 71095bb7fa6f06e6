/*
 * Pairs a display label with the integer code of one price-adjustment option.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components

data class AdjustPriceTypeItem(
    // label
    val label: String,

    // value
    val value: Int
)
