/*
 * Looks up the item at an index and returns its key.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

class ItemKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
