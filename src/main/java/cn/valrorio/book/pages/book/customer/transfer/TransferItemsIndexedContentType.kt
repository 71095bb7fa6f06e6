/*
 * Maps each list index to a null content type, after reading items at that index.
 */
package cn.valrorio.book.pages.book.customer.transfer

private class TransferItemsIndexedContentType(
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
