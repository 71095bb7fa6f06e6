/*
 * Renders one row of the lazy summary list. It casts the item at the given index to
 * EditSummaryItem and passes it to SummaryEditRow. Its edit and delete handlers are built over the
 * shared page state.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class SummaryEditItemContent(
  private val items: List<Any?>,
  private val scope: CoroutineScope,
  private val itemsDelegate: MutableState<List<EditSummaryItem>>,
  private val logger: Logger,
  private val current: MutableState<EditSummaryItem>,
  private val bsId: MutableState<Long>,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    // This throws if items holds any other type, and index must be within the bounds of items.
    val item = items[index] as EditSummaryItem
    SummaryEditRow(
      item = item,
      onEdit =
        remember(scope, itemsDelegate, logger, item) {
          EditItemAction(item, current, scope, logger, bsId, itemsDelegate)
        },
      onDelete =
        remember(scope, itemsDelegate, logger, item) {
          DeleteItemAction(item, current, scope, logger, bsId, itemsDelegate)
        },
    )
  }
}
