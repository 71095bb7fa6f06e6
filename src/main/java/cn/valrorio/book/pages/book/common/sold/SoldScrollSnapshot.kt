/*
 * Records the list's first visible item and its offset, the last visible index and the total item
 * count.
 */
package cn.valrorio.book.pages.book.common.sold

internal data class SoldScrollSnapshot(
    val firstVisibleIndex: Int,
    val firstVisibleOffset: Int,
    val lastVisibleIndex: Int,
    val totalCount: Int
)
