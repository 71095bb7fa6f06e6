/*
 * Captures a list's visible item range, first-item offset and total count.
 */
package cn.valrorio.book.pages.book.common.stock

internal data class StockScrollSnapshot(
    val firstVisibleIndex: Int,
    val firstVisibleOffset: Int,
    val lastVisibleIndex: Int,
    val totalCount: Int
)
