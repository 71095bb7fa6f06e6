/*
 * Couples a String label with an Int value, with value-based equality and copy.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.wholesale_price

internal data class AdjustPriceTypeItem(val label: String, val value: Int)
