/*
 * Handles each scroll snapshot from the list. It updates the go-to-top flag from the live list
 * state, then asks loadMore for the next page when the end is near. It passes loadMore every
 * shared loading flag and the bill list, so paging state stays in one place.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Bill
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class SoldScrollCollector(
  private val listState: LazyListState,
  private val showGoTop: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val isLoading: MutableState<Boolean>,
  private val isRefreshing: MutableState<Boolean>,
  private val loadingMore: MutableState<Boolean>,
  private val noMore: MutableState<Boolean>,
  private val billList: MutableState<List<Bill>>,
  private val logger: Logger,
) : FlowCollector<SoldScrollSnapshot> {
  override suspend fun emit(value: SoldScrollSnapshot) {
    // The flag turns on once the first item has scrolled off, or has moved by at least 100 pixels.
    // It reads listState directly, not the snapshot.
    showGoTop.value = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100

    // Load the next page once the last visible item is within two of the end
    if (value.totalCount > 0 && value.lastVisibleIndex >= value.totalCount - 2) {
      // An empty list never triggers this. With 20 items, a last visible index of 18 or 19 does,
      // since 20 minus 2 is 18.
      loadMore(scope, isLoading, isRefreshing, loadingMore, noMore, billList, logger)
    }
  }
}
