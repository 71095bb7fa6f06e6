/*
 * Gives a null content type for every index, but reads items[i] first, so an out-of-range index
 * still throws.
 */
package cn.valrorio.book.pages.book.manage.books

class ItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
