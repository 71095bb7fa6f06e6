package cn.valrorio.book.pages.book.manage.contacts.addressbook

/**
 * Every index gets a null content type, so all rows share one type.
 */
class ItemsIndexedContentTypeFunction(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Reads the item at the index but assigns no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
