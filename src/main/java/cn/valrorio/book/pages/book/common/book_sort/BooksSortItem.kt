/*
 * Describes one entry in a book sort list, optionally carrying its book or bookset.
 */
package cn.valrorio.book.pages.book.common.book_sort

import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Bookset

data class BooksSortItem(
    val type: String,
    val id: Long,
    val name: String,
    val overview: Boolean = false,
    val book: Book? = null,
    val bookset: Bookset? = null,
) {
    /**
     * Joins type and id, so type "x" with id 5 gives "x:5".
     */
    val key: String get() = "$type:$id"
}
