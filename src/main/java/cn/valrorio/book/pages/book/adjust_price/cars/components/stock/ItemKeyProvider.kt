/*
 * Turns a key function over bills into an index-to-key lambda by looking up each bill at its
 * index.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

import cn.valrorio.common.models.Bill

private class ItemKeyProvider(
  private val key: (Int, Bill) -> Any,
  private val items: List<Bill>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
