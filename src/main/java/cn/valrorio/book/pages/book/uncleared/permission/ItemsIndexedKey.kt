/*
 * Turns an (index, contact) key function into the index-only form by looking up items[index].
 */
package cn.valrorio.book.pages.book.uncleared.permission

class ItemsIndexedKey(
    private val key: (index: Int, item: UnclearedPermissionContact) -> Any,
    private val items: List<UnclearedPermissionContact>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
