/*
 * Adapts an (index, item) key function into an index-only lookup, reading the item from items at
 * that index.
 */
package cn.valrorio.book.pages.book.fapiao.select

private class ItemKeyProvider<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
