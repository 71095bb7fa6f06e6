/*
 * Forwards a submitted string value to submitUpdateRole along with the shared book id, the role
 * held in current and both role list states; nothing is checked here.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun openModifyDialogSubmit(
  value: String,
  logger: Logger,
  bookId: MutableState<Long>,
  current: MutableState<EditCustomRole>,
  roles: MutableState<List<EditCustomRole>>,
  sorts: MutableState<List<EditCustomRole>>,
) {
  submitUpdateRole(
    logger = logger,
    bookId = bookId,
    current = current,
    roles = roles,
    sorts = sorts,
    value = value,
  )
}
