package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

private class ItemsIndexedContentType(
  private val items: List<Any>,
) : (Int) -> Any? {
  /**
   * No content type is returned, so all rows share one type for reuse.
   */
  override fun invoke(index: Int): Any? {
    // only the index lookup is kept; no content type is given
    items[index]
    return null
  }
}
