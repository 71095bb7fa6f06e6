/*
 * Reads items[index] for each row but always returns null as the content type.
 */
package cn.valrorio.book.pages.book.uncleared.permission

class ItemsIndexedContentType(private val items: List<UnclearedPermissionContact>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
