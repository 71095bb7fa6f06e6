/*
 * Handles sending for a chosen type row by passing the row's type to onSend, together with the
 * page's shared state holders and navigate callback.
 */
package cn.valrorio.book.pages.book.contract.select

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun selectTypeOnSend(
  item: SelectTypeRow,
  bookId: MutableState<Long>,
  book: MutableState<SelectBookInfo>,
  omits: MutableState<List<SelectOmitItem>>,
  latestOnNavigate: State<(route: String, params: Map<String, Any>?) -> Unit>,
  permissions: MutableState<List<String>>,
  billId: MutableState<Long>,
  target: MutableState<Map<String, Any>>,
  closed: MutableState<Boolean>,
) {
  // Only item.type is read from the row, and no other SelectTypeRow field plays a part here.
  onSend(
    bookId = bookId,
    book = book,
    omits = omits,
    latestOnNavigate = latestOnNavigate,
    permissions = permissions,
    billId = billId,
    target = target,
    closed = closed,
    type = item.type,
  )
}
