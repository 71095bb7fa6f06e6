package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

public class ItemTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Always returns null, so every row shares one content type.
   */
  override fun invoke(index: Int): Any? {
    // Items have no content type; the lookup still checks the index
    items.get(index)
    return null
  }
}
