/*
 * Gives a lazy list a null content type for every index, after checking that the index is within
 * items.
 */
package cn.valrorio.book.pages.book.manage.transfer

import cn.valrorio.book.services.BookServiceBookContact

class TransferContentContentType(private val items: List<BookServiceBookContact>) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? {
        items.get(i)
        return null
    }
}
