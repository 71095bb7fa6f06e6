/*
 * Reloads the first page after a show event: it first aligns param with selectedList, then runs
 * loadFirstPage in NORMAL mode. This repeats the middle of initialLoadEffect but skips the book
 * id, role and initialLoaded steps, so it reloads each time it is called. Its parameters put param
 * and selectedList first, which is not the order loadFirstPage takes.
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
 * 收到显示事件后同步参数并重新加载首页。
 */
internal suspend fun reloadFirstPage(
  param: MutableState<ComplexQueryParams>,
  selectedList: MutableState<List<ComplexSelectedTagItem>>,
  smoothList: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  condition: MutableState<ComplexCondition>,
  summaryData: MutableState<StatComplexSummaryData>,
  billList: MutableState<List<Bill>>,
  lastPage: MutableState<Boolean>
) {
  // This runs before loading so the first-page request reads param after it has been brought in
  // line with the current tag selection.
  syncParams(param, selectedList)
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
    LoadMode.NORMAL
  )
}
