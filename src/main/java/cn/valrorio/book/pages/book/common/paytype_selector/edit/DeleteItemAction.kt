/*
 * Turns the deletion of one custom pay-type item into a suspend lambda with a CoroutineScope
 * receiver, so it can be passed to a launch-style call. Invoking it forwards the logger, the
 * shared book, type, custom-item and sort-list holders, and the item to deleteItem.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

private class DeleteItemAction(
  private val item: PaytypeCustomItem,
  private val logger: Logger,
  private val book: MutableState<PaytypeBookData>,
  private val type: MutableState<String>,
  private val customItems: MutableState<List<PaytypeCustomItem>>,
  private val sortList: MutableState<List<PaytypeCustomItem>>,
) : suspend CoroutineScope.() -> Unit {
  /**
   * The receiver scope is not passed on, so deleteItem runs in whichever coroutine invokes this.
   */
  override suspend fun invoke(scope: CoroutineScope) = deleteItem(
    logger,
    book,
    type,
    customItems,
    sortList,
    item,
  )
}
