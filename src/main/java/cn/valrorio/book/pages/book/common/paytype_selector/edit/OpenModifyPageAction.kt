/*
 * Wraps opening the modify page for one custom pay-type item as a no-argument callback. It passes
 * the latest navigation-function holder, the shared book state and the item to
 * BookCommonPaytypeSelectorEditEditPage_openModifyPage.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class OpenModifyPageAction(
  private val item: PaytypeCustomItem,
  private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  private val book: MutableState<PaytypeBookData>,
) : () -> Unit {
  override fun invoke() = BookCommonPaytypeSelectorEditEditPage_openModifyPage(latestOnNavigate, book, item)
}
