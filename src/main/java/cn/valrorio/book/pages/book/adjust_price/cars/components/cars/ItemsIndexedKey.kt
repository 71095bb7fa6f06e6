/*
 * Adapts a key function that takes an index and an item into an index-only lookup over a list.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

private class ItemsIndexedKey(
  private val key: (index: Int, item: Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int) = key.invoke(index, items[index])
}
