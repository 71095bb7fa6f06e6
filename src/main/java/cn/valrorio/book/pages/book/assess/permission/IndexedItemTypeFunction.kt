package cn.valrorio.book.pages.book.assess.permission

class IndexedItemTypeFunction(
  private val items: List<Any?>,
) : (Int) -> Any? {

  // Items carry no content type; the lookup only checks the index.
  override fun invoke(index: Int): Any? {
    // Kept for its bounds check, which throws on a bad index.
    items[index]
    return null
  }
}
