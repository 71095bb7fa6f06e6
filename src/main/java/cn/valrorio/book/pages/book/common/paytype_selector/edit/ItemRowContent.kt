/*
 * Renders one row of the pay-type edit list as a composable called with a LazyItemScope and an
 * index. It looks up the item in the captured list, checks whether it is the default item, and
 * gives PaytypeEditItemRow two remembered callbacks: OpenModifyPageAction for editing and
 * ConfirmDeleteAction for deleting. Both callbacks get the shared MutableState holders, not their
 * current values, so every row works on the same book, type, custom-item and sort-list state.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

private class ItemRowContent(
  private val items: List<PaytypeCustomItem>,
  private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  private val scope: CoroutineScope,
  private val logger: Logger,
  private val book: MutableState<PaytypeBookData>,
  private val type: MutableState<String>,
  private val customItems: MutableState<List<PaytypeCustomItem>>,
  private val sortList: MutableState<List<PaytypeCustomItem>>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    // The index must fall within items, or this throws.
    val item = items[index]
    PaytypeEditItemRow(
      item = item,
      isDefault = item.isDefaultItem(),
      onModify = remember(latestOnNavigate, item) { OpenModifyPageAction(item, latestOnNavigate, book) },
      onDelete = remember(scope, logger, item) {
        // Keyed only on scope, logger and item. A new delete action is built when the row's item
        // changes, and changes to values inside the state holders reuse the existing action.
        ConfirmDeleteAction(
          item,
          scope,
          logger,
          book,
          type,
          customItems,
          sortList,
        )
      },
    )
  }
}
