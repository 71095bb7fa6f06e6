/*
 * Turns a per-book content-type function into an index-based one by applying contentType to
 * items[index].
 */
package cn.valrorio.discover.pages.discover.books.books

import cn.valrorio.common.services.BookService

class BooksItemsContentType(
    private val contentType: (BookService.BookServiceBookItem) -> Any?,
    private val items: List<BookService.BookServiceBookItem>
) : (index: Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
