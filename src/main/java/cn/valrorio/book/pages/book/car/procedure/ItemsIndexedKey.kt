/*
 * Yields key(index, items[index]) for an index; an out-of-range index throws.
 */
package cn.valrorio.book.pages.book.car.procedure

private class ItemsIndexedKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
