/*
 * Pairs a label string with an Int value, compared by both fields.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.shop_price

internal data class AdjustPriceTypeItem(val label: String, val value: Int)
