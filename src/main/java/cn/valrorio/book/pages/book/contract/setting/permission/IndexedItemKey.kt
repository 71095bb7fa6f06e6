/*
 * Turns an item-based key lambda into an index-based one by looking the item up in the list.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

private class IndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
