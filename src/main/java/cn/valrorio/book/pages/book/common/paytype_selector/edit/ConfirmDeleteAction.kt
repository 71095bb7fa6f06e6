/*
 * Packs one custom pay-type item with the screen's coroutine scope, logger and shared state
 * holders into a no-argument callback. Calling it forwards all of them to confirmDelete.
 * ItemRowContent remembers one of these per row as that row's delete handler.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class ConfirmDeleteAction(
  private val item: PaytypeCustomItem,
  private val scope: CoroutineScope,
  private val logger: Logger,
  private val book: MutableState<PaytypeBookData>,
  private val type: MutableState<String>,
  private val customItems: MutableState<List<PaytypeCustomItem>>,
  private val sortList: MutableState<List<PaytypeCustomItem>>,
) : () -> Unit {
  override fun invoke() = confirmDelete(
    scope,
    logger,
    book,
    type,
    customItems,
    sortList,
    item,
  )
}
