/*
 * Maps an index to key(index, items[index]) for lazy list keys.
 */
package cn.valrorio.book.pages.book.assess.permission

class IndexedItemKeyFunction(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {

  override fun invoke(index: Int) = key(index, items[index])
}
