/*
 * Saved form contents plus the scroll position, to restore on return.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

internal data class AdjustPriceReturnSnapshot(
    val form: AdjustPriceFormState,
    val scrollValue: Int
)
