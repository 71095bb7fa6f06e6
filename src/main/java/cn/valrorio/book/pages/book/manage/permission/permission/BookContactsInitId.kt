/*
 * Delegates to loadContacts with the caller's params and state holders, so the shared loader fills
 * book, bookId, contacts and isLoading.
 */
package cn.valrorio.book.pages.book.manage.permission.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

suspend fun bookContactsInitId(
  params: Map<String, Any?>,
  book: MutableState<Book?>,
  bookId: MutableLongState,
  contacts: MutableState<List<BookPermissionContact>>,
  isLoading: MutableState<Boolean>,
  logger: Logger
) {
  // Passes force as false rather than requesting a forced reload.
  loadContacts(params, book, bookId, contacts, isLoading, logger, force = false)
}
