/*
 * Adapts a key function taking an index and item into one taking only the index.
 */
package cn.valrorio.book.pages.book.customer.transfer

/**
 * 列表项 Key 映射。
 */
private class TransferItemsIndexedKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
