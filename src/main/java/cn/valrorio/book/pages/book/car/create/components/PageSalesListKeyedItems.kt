/*
 * Wraps a per-item key function as an index lookup for lazy-list item keys.
 */
package cn.valrorio.book.pages.book.car.create.components

// 为列表项分配唯一键
class PageSalesListKeyedItems(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
