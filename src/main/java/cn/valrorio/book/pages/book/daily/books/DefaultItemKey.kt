/*
 * Builds each lazy item's key from its index and element.
 */
package cn.valrorio.book.pages.book.daily.books

class DefaultItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
