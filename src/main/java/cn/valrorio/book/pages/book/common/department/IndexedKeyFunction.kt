/*
 * Turns a key function of index and item into a lookup by index alone.
 */
package cn.valrorio.book.pages.book.common.department

internal class IndexedKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
