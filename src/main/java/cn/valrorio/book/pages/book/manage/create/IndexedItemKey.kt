/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package cn.valrorio.book.pages.book.manage.create

class IndexedItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
