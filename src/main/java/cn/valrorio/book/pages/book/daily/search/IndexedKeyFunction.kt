/*
 * Turns a list index into a lazy-list key by passing the index and its item to key.
 */
package cn.valrorio.book.pages.book.daily.search

private class IndexedKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
