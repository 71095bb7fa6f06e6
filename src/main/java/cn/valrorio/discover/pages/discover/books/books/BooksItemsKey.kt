/*
 * Turns a per-book key function into an index-based one by applying key to items[index], giving a
 * non-null result.
 */
package cn.valrorio.discover.pages.discover.books.books

import cn.valrorio.common.services.BookService

class BooksItemsKey(
    private val key: (BookService.BookServiceBookItem) -> Any,
    private val items: List<BookService.BookServiceBookItem>
) : (index: Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
