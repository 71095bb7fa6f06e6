/*
 * Wraps opening the sort page as a no-argument callback. It forwards the shared sort-list, status,
 * book and type holders to openSortPage, along with the latest navigation function, which takes a
 * route string and a map with non-null values.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class OpenSortPageAction(
  private val sortList: MutableState<List<PaytypeCustomItem>>,
  private val status: MutableState<String>,
  private val book: MutableState<PaytypeBookData>,
  private val type: MutableState<String>,
  private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
) : () -> Unit {
  override fun invoke() = openSortPage(sortList, status, book, type, latestOnNavigate)
}
