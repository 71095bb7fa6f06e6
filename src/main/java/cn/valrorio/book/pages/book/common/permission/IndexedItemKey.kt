/*
 * Derives each lazy-list item key from its index and the contact at it.
 */
package cn.valrorio.book.pages.book.common.permission

class IndexedItemKey(
    private val key: (index: Int, item: PermissionContact) -> Any,
    private val items: List<PermissionContact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
