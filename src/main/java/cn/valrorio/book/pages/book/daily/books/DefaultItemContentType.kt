/*
 * Always yields null as the content type for any valid index.
 */
package cn.valrorio.book.pages.book.daily.books

class DefaultItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
