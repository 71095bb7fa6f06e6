/*
 * Builds lazy-list keys by calling the key function with each index and the item stored there.
 */
package cn.valrorio.book.pages.book.customer.bills

/** 按索引取出列表项并计算其键。 */
class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
