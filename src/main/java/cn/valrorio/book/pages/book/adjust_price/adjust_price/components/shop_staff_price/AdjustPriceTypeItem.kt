/*
 * Immutable label-to-Int pairing; data class equality compares both label and value.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.shop_staff_price

internal data class AdjustPriceTypeItem(val label: String, val value: Int)
