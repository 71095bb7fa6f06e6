/*
 * Maps a list index to its book's content type; by default each index yields null.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.books

import cn.valrorio.common.models.Book

private fun wholesalePublishBooksContentTypeAt(
    items: List<Book>,
    contentType: (Book) -> Any? = WholesalePublishBooksNullKey,
): (Int) -> Any? {
    return fun(index: Int): Any? = contentType(items[index])
}
