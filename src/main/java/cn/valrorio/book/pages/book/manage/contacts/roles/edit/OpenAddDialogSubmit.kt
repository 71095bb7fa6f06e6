/*
 * Passes a submitted string value, with the logger, navigation callback, shared book id and both
 * role list states, straight through to submitAddRole; no logic of its own runs here.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun openAddDialogSubmit(
  value: String,
  logger: Logger,
  bookId: MutableState<Long>,
  roles: MutableState<List<EditCustomRole>>,
  sorts: MutableState<List<EditCustomRole>>,
  onNavigate: (String, Map<String, Any?>) -> Unit,
) {
  submitAddRole(
    logger = logger,
    bookId = bookId,
    roles = roles,
    sorts = sorts,
    onNavigate = onNavigate,
    value = value,
  )
}
