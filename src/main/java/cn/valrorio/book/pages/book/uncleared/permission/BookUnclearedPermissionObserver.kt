/*
 * Loads the book's uncleared-permission contacts by passing the logger, book id, loading flag and
 * contact list states to loadContacts, with false as the final argument.
 */
package cn.valrorio.book.pages.book.uncleared.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

suspend fun bookUnclearedPermissionObserver(
    logger: Logger,
    bookId: MutableLongState,
    isLoading: MutableState<Boolean>,
    contactList: MutableState<List<UnclearedPermissionContact>>
) {
    loadContacts(logger, bookId, isLoading, contactList, false)
}
