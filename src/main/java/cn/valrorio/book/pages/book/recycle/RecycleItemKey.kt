/*
 * Turns an index into a key by passing the index and items[index] to key.
 */
package cn.valrorio.book.pages.book.recycle

class RecycleItemKey(
    private val key: (index: Int, item: RecycleItemData) -> Any,
    private val items: List<RecycleItemData>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
