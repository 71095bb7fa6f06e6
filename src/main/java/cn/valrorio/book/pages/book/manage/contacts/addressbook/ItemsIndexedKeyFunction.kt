/*
 * Adapts a key function that takes an index and an item into a key lookup by index alone.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

class ItemsIndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
