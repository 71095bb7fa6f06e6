/*
 * Maps a lazy list index to a key by passing the index and the item at that index to the key
 * function.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

private class ItemKeyProvider(
  private val key: (Int, Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  /**
   * For example, with items [a, b], index 1 yields key(1, b).
   */
  override fun invoke(index: Int) = key(index, items[index])
}
