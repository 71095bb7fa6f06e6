/*
 * Packages the person pick handler as a () -> Unit callback that forwards twenty captured values
 * to onPersonPick. Most are shared state holders, so any writes onPersonPick makes are seen
 * wherever those states are read. Unlike the pay type action, scope comes first here, following
 * onPersonPick's parameter order. personCallbackId, returnStateKey and backupParams are fixed when
 * the object is built.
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

// What: Forwards a person pick to onPersonPick.
internal class PersonPickAction(
private val scope: CoroutineScope,
private val personCallbackId: String,
private val queryParams: MutableState<DailyFilterParams>,
private val searchText: MutableState<String>,
private val selectedList: MutableState<List<DetailsDailySelectedTag>>,
private val refreshToken: MutableIntState,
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
   * Each call passes the same holders, so repeated picks act on the current state rather than a
   * snapshot.
   */
  override fun invoke() {
    // Positional arguments must follow onPersonPick's order; same-typed Boolean states or the two
    // String values could be swapped without a compile error.
    onPersonPick(
      scope,
      personCallbackId,
      queryParams,
      searchText,
      selectedList,
      refreshToken,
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
