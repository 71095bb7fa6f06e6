/*
 * Maps an index to the key computed for the item there.
 */
package cn.valrorio.discover.pages.discover.books.contacts

class ContactsItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
