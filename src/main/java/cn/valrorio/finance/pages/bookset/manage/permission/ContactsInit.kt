/*
 * Hands the book, its id, the contact list and the loading flag to initContacts with the last
 * argument false, exactly as bookContactsInit does.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

suspend fun contactsInit(
    book: MutableState<Book>,
    bookId: MutableState<Long?>,
    contacts: MutableState<List<BookPermissionContact>>,
    isLoading: MutableState<Boolean>,
    logger: Logger
) {
    // These are the same arguments bookContactsInit passes, so the two entry points currently
    // behave the same.
    initContacts(book, bookId, contacts, isLoading, logger, false)
}
