/*
 * Hands the book, its id, the contact list and the loading flag to initContacts with the last
 * argument false; contactsInit makes the identical call.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

suspend fun bookContactsInit(
    book: MutableState<Book>,
    bookId: MutableState<Long?>,
    contacts: MutableState<List<BookPermissionContact>>,
    isLoading: MutableState<Boolean>,
    logger: Logger
) {
    // The shared state objects are passed through as they are, so initContacts can write its
    // results into them directly.
    initContacts(book, bookId, contacts, isLoading, logger, false)
}
