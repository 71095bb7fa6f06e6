/*
 * Gives every row of the bill list a null content type.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

import cn.valrorio.common.models.Bill

private class NullContentType(
  private val items: List<Bill>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Reading the item makes an out-of-range index throw, even though the value is unused.
    items[index]
    return null
  }
}
