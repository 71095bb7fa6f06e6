/*
 * Records the visible range and item count of the list for one scroll update.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

internal data class SoldScrollSnapshot(
  val firstVisibleIndex: Int,
  val firstVisibleOffset: Int,
  val lastVisibleIndex: Int,
  val totalCount: Int,
)
