/*
 * Reloads the first page in REFRESH mode by passing every state holder straight through to
 * loadFirstPage. Unlike reloadFirstPage, it does not call syncParams first. The request therefore
 * uses whatever param holds at this moment, and tag changes that have not been synced yet are
 * ignored.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * 以刷新模式重新加载首页。
 */
internal suspend fun refreshFirstPage(
  smoothList: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  param: MutableState<ComplexQueryParams>,
  selectedList: MutableState<List<ComplexSelectedTagItem>>,
  condition: MutableState<ComplexCondition>,
  summaryData: MutableState<StatComplexSummaryData>,
  billList: MutableState<List<Bill>>,
  lastPage: MutableState<Boolean>
) {
  // LoadMode.REFRESH is the only difference from the NORMAL calls in initialLoadEffect and
  // reloadFirstPage; loadFirstPage decides how that mode affects the loading flags.
  loadFirstPage(
    smoothList,
    loading,
    loadingMore,
    refreshing,
    pageNum,
    param,
    selectedList,
    condition,
    summaryData,
    billList,
    lastPage,
    LoadMode.REFRESH
  )
}
