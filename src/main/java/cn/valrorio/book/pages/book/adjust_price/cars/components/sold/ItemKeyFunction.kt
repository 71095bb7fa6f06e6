/*
 * Adapts a two-argument key function to an index-only one by passing the item at that index.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

public class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key.invoke(index, items.get(index))
  }
}
