/*
 * Handles each scroll snapshot of the stock list. It shows the go-to-top button once the list has
 * scrolled past the first item or 100 into it. Near the end of the list it calls loadMore for the
 * next page. The loading, refreshing, paging, no-more and bill-list states are passed to loadMore
 * unchanged.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Bill
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class StockScrollCollector(
  private val showGoTopState: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val isLoadingState: MutableState<Boolean>,
  private val isRefreshingState: MutableState<Boolean>,
  private val loadingMoreState: MutableState<Boolean>,
  private val noMoreState: MutableState<Boolean>,
  private val billListState: MutableState<List<Bill>>,
  private val logger: Logger,
  private val filterByIds: Boolean,
  private val ids: List<Any>,
) : FlowCollector<StockScrollSnapshot> {
  override suspend fun emit(snapshot: StockScrollSnapshot) {
    // For example, index 0 with offset 99 hides the button, and offset 100 shows it.
    showGoTopState.value = snapshot.firstVisibleIndex > 0 || snapshot.firstVisibleOffset >= 100
    // Load the next page once the last visible row is within two rows of the end.
    if (snapshot.totalCount <= 0) return
    // With 20 items, a last visible index of 18 or 19 loads more, while 17 returns.
    if (snapshot.lastVisibleIndex < snapshot.totalCount - 2) return
    scope.loadMore(
      isLoadingState,
      isRefreshingState,
      loadingMoreState,
      noMoreState,
      billListState,
      logger,
      filterByIds,
      ids,
    )
  }
}
