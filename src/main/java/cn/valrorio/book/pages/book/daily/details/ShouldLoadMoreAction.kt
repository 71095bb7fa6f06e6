/*
 * Gates loading of the next page on a Boolean state and forwards the paging state holders to
 * loadMore.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

// What: Loads the next page whenever the observed pair changes and shouldLoadMore is true.
internal class ShouldLoadMoreAction(
private val shouldLoadMore: State<Boolean>,
private val scope: CoroutineScope,
private val loading: MutableState<Boolean>,
private val refreshing: MutableState<Boolean>,
private val loadingMore: MutableState<Boolean>,
private val lastPage: MutableState<Boolean>,
private val pageNum: MutableIntState,
private val billList: MutableState<List<DailyItemData>>,
private val noMoreInDate: MutableState<Boolean>,
) {
  /**
   * The pair argument is never read; only shouldLoadMore decides whether anything happens.
   */
  suspend fun invoke(pair: Pair<Int, Int>) {
    // The value is read on each call, and when it is false the call does nothing.
    if (shouldLoadMore.value) {
      // loading, refreshing, loadingMore follow loadMore's order, not the constructor's; all share
      // one type, so a swap would compile.
      loadMore(
        scope,
        loading,
        refreshing,
        loadingMore,
        lastPage,
        pageNum,
        billList,
        noMoreInDate
      )
    }
  }
}
