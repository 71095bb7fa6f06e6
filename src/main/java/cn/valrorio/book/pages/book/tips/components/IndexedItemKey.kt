/*
 * Turns an index-and-item key function into an index-only one by looking up the item.
 */
package cn.valrorio.book.pages.book.tips.components

internal class IndexedItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
