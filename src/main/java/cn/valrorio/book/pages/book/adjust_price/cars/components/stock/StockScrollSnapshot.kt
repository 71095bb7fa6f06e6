/*
 * Holds the scroll position and item count that the scroll collector reads to decide go-top
 * visibility and paging.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

internal data class StockScrollSnapshot(
  val firstVisibleIndex: Int,
  val firstVisibleOffset: Int,
  val lastVisibleIndex: Int,
  val totalCount: Int,
)
