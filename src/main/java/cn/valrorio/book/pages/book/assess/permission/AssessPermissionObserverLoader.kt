/*
 * Holds the logger and the caller's loading, book id and contact list state holders, so load can
 * pass them to loadContacts, with false as the last argument, in one suspending call.
 */
package cn.valrorio.book.pages.book.assess.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.core.utils.Logger

private class AssessPermissionObserverLoader(
  private val logger: Logger,
  private val isLoading: MutableState<Boolean>,
  private val bookId: MutableLongState,
  private val contactList: MutableState<List<BookServiceBookContact>>,
) {

  suspend fun load() {
    loadContacts(logger, isLoading, bookId, contactList, false)
  }
}
