/*
 * Adapts a key function of index and item into one of index alone by reading items[index].
 */
package cn.valrorio.book.pages.book.statistics.permission

private class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
