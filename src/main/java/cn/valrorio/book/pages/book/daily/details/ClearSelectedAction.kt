/*
 * Packages the clear-selection handler as a () -> Unit callback, so it fits any slot that takes a
 * no-argument lambda. It stores the screen's state holders themselves rather than their values and
 * passes them unchanged to clearSelected.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

// What: Forwards a clear request to clearSelected.
internal class ClearSelectedAction(
private val queryParams: MutableState<DailyFilterParams>,
private val searchText: MutableState<String>,
private val selectedList: MutableState<List<DetailsDailySelectedTag>>,
private val refreshToken: MutableIntState,
private val scope: CoroutineScope,
private val loading: MutableState<Boolean>,
private val loadingMore: MutableState<Boolean>,
private val refreshing: MutableState<Boolean>,
private val pageNum: MutableIntState,
private val billList: MutableState<List<DailyItemData>>,
private val statisticsData: MutableState<DailyStatisticsData>,
private val lastPage: MutableState<Boolean>,
private val noMoreInDate: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Nothing is read here, so clearSelected sees whatever each state holds at the moment of the
   * call, not at construction.
   */
  override fun invoke() {
    // Arguments are positional and loading, loadingMore, refreshing, lastPage and noMoreInDate
    // share one type, so swapping any two would still compile.
    clearSelected(
      queryParams,
      searchText,
      selectedList,
      refreshToken,
      scope,
      loading,
      loadingMore,
      refreshing,
      pageNum,
      billList,
      statisticsData,
      lastPage,
      noMoreInDate,
    )
  }
}
