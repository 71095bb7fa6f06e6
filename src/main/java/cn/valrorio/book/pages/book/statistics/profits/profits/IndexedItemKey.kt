/*
 * Turns a key function over (index, item) into a key lookup by index alone.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

private class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
