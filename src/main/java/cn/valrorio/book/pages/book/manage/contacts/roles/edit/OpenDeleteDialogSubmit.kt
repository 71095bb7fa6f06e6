/*
 * Hands only the given role's id, with the shared book id and both role list states, to
 * deleteRole; the item's other fields go unused.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun openDeleteDialogSubmit(
  item: EditCustomRole,
  logger: Logger,
  bookId: MutableState<Long>,
  roles: MutableState<List<EditCustomRole>>,
  sorts: MutableState<List<EditCustomRole>>,
) {
  deleteRole(
    logger = logger,
    bookId = bookId,
    roles = roles,
    sorts = sorts,
    id = item.id,
  )
}
