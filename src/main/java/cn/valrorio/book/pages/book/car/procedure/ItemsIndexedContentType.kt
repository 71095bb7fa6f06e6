package cn.valrorio.book.pages.book.car.procedure

private class ItemsIndexedContentType(
  private val items: List<Any?>,
) : (Int) -> Any? {
  // Reads the item at the index but always yields no content type.
  override fun invoke(index: Int): Any? = items[index]?.let { null }
}
