/*
 * Renders one entry of a lazy list as a contact row and binds the row's click to the selection
 * handler. The entry is read by index from items, but the divider check uses the last index of
 * filtered, so the two lists are expected to have matching length.
 */
package cn.valrorio.book.pages.book.customer.transfer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * 目标列表项内容映射。
 *
 * 对接收者列表进行渲染映射，绑定目标点击动作。
 */
private class TransferItemContent(
  private val items: List<*>,
  private val filtered: List<Any?>,
  private val coroutineScope: CoroutineScope,
  private val latestOnBackDelta: State<(Int) -> Unit>,
  private val routeState: MutableState<TransferRouteState>,
  private val submitting: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Any entry that is not a TransferContactItem makes this cast throw.
    val item = items[index] as TransferContactItem

    TransferContactRow(
      item = item,
      showDivider = index != filtered.lastIndex,
      onClick = remember(coroutineScope, latestOnBackDelta, item) {
        {
          onSelectClick(
            routeState = routeState,
            coroutineScope = coroutineScope,
            submitting = submitting,
            latestOnBackDelta = latestOnBackDelta,
            item,
          )
        }
      },
    )
  }
}
