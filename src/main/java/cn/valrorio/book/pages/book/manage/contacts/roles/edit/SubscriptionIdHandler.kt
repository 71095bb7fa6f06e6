/*
 * Passes an untyped event payload, the working flag, the shared book id and both role list states
 * to handleSortPayload; no casting or checks happen here.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun subscriptionIdHandler(
  payload: Any?,
  logger: Logger,
  working: MutableState<Boolean>,
  bookId: MutableState<Long>,
  roles: MutableState<List<EditCustomRole>>,
  sorts: MutableState<List<EditCustomRole>>
) {
  handleSortPayload(
    logger = logger,
    working = working,
    bookId = bookId,
    roles = roles,
    sorts = sorts,
    payload = payload,
  )
}
