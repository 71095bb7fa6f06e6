/*
 * Maps an index to the content type computed for the item there.
 */
package cn.valrorio.discover.pages.discover.books.contacts

class ContactsItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
