package cn.valrorio.book.pages.book.manage.contacts.shops

/**
 * Always returns null, so all rows share one content type.
 */
class ShopItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only read; every item shares the default content type.
        items[index]
        return null
    }
}
