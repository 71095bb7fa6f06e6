/*
 * Holds a display label and its Int value as one value object.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.staff_price

internal data class AdjustPriceTypeItem(val label: String, val value: Int)
