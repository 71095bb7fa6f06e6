/*
 * Supplies a content type for a lazy list row by its index.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

private class ItemContentTypeProvider(
  private val items: List<Any>,
) : (Int) -> Any? {
  /**
   * Returns null for every index, so all rows share one content type, but an index outside items
   * still throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
