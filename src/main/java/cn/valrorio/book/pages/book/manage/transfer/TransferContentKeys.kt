/*
 * Builds the key for each lazy-list index by passing the index and the contact at that index to
 * key.
 */
package cn.valrorio.book.pages.book.manage.transfer

import cn.valrorio.book.services.BookServiceBookContact

class TransferContentKeys(
    private val key: (Int, BookServiceBookContact) -> Any,
    private val items: List<BookServiceBookContact>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(index, items.get(index))
}
