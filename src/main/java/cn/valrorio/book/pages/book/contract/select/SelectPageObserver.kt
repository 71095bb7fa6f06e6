/*
 * Loads the select page's state by running four steps in a fixed order: route params, then
 * permissions, names and omits. It runs each step only after the one before it returns. The steps
 * share the same state holders, so values stored by an earlier step are visible to the later ones.
 */
package cn.valrorio.book.pages.book.contract.select

import androidx.compose.runtime.MutableState

internal suspend fun selectPageObserver(
  params: Map<String, Any>,
  bookId: MutableState<Long>,
  billId: MutableState<Long>,
  book: MutableState<SelectBookInfo>,
  target: MutableState<Map<String, Any>>,
  closed: MutableState<Boolean>,
  permissions: MutableState<List<String>>,
  names: MutableState<SelectTemplateNames>,
  omits: MutableState<List<SelectOmitItem>>,
) {
  // Goes first because the later calls receive the same bookId and book holders this step is
  // given.
  readRouteParams(
    params = params,
    bookId = bookId,
    billId = billId,
    book = book,
    target = target,
    closed = closed,
    permissions = permissions,
  )
  getPermissions(
    bookId = bookId,
    permissions = permissions,
  )
  getNames(
    book = book,
    bookId = bookId,
    names = names,
  )
  getOmits(
    bookId = bookId,
    book = book,
    omits = omits,
  )
}
