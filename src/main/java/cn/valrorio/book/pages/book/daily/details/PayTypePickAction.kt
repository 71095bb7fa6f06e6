/*
 * Packages the pay type pick handler as a () -> Unit callback that forwards twenty captured values
 * to onPayTypePick. Most are state holders shared with the rest of the details screen, so any
 * writes onPayTypePick makes reach every reader of those states. payTypeCallbackId, returnStateKey
 * and backupParams are plain values fixed at construction, so changing them needs a new instance.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

// What: Forwards a pay type pick to onPayTypePick.
internal class PayTypePickAction(
private val payTypeCallbackId: String,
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
private val currentBookId: MutableState<Long>,
private val returnStateKey: String,
private val backupParams: DailyFilterParams,
private val listState: LazyListState,
private val childNavigationPending: MutableState<Boolean>,
private val latestOnNavigate: State<((String, Map<String, Any?>?) -> Unit)?>,
) : () -> Unit {
  /**
   * latestOnNavigate is forwarded as its State wrapper, so whoever reads it gets the navigate
   * function current at that time, or null.
   */
  override fun invoke() {
    // The order must match onPayTypePick's parameters; several arguments share
    // MutableState<Boolean> or String, so a swap compiles silently.
    onPayTypePick(
      payTypeCallbackId,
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
      currentBookId,
      returnStateKey,
      backupParams,
      listState,
      childNavigationPending,
      latestOnNavigate,
    )
  }
}
