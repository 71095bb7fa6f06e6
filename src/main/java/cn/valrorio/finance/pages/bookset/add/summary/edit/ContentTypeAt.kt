/*
 * Looks up the item at an index and returns its content type.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

class ContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
