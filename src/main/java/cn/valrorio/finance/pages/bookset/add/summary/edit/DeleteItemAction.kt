/*
 * Holds one row's delete click handler, capturing that row's item together with the page's shared
 * state.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class DeleteItemAction(
  private val item: EditSummaryItem,
  private val current: MutableState<EditSummaryItem>,
  private val scope: CoroutineScope,
  private val logger: Logger,
  private val bsId: MutableState<Long>,
  private val items: MutableState<List<EditSummaryItem>>,
) : () -> Unit {
  override fun invoke() {
    // Each click passes that state and this row's item to openDeleteModal.
    openDeleteModal(current, scope, logger, bsId, items, item)
  }
}
