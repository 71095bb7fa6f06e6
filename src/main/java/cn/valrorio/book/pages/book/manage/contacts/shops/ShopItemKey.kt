/*
 * Gets each lazy-list key by passing an index and its item to the given key function.
 */
package cn.valrorio.book.pages.book.manage.contacts.shops

class ShopItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
