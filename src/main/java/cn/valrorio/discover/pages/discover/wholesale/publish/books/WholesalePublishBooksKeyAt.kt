/*
 * Maps a list index to the key of the book at that position.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.books

import cn.valrorio.common.models.Book

private fun wholesalePublishBooksKeyAt(
    items: List<Book>,
    key: (Book) -> Any,
): (Int) -> Any {
    return fun(index: Int): Any = key(items[index])
}
