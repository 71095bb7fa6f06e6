/*
 * Runs the first load for the complex bill list: it resolves the book id, points
 * bookComplexBillService at it, syncs the query params with the selected tags, fetches the member
 * role on the IO dispatcher, and then loads page one in NORMAL mode. The initialLoaded flag gates
 * the whole sequence, so later activations skip it.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.bookComplexBillService
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 页面首次激活时执行初始加载。
 */
internal suspend fun initialLoadEffect(
  active: Boolean,
  cacheBookId: Long,
  initialLoaded: MutableState<Boolean>,
  param: MutableState<ComplexQueryParams>,
  selectedList: MutableState<List<ComplexSelectedTagItem>>,
  memberRole: MutableState<String>,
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
  // Inactive pages and pages that have already loaded return at once, so recompositions or
  // re-activations don't repeat the load.
  if (!active || isInitialLoaded(initialLoaded)) return

  // A cached id above zero is used; zero or a negative id falls back to the service's current book
  // id.
  val bookId = if (cacheBookId > 0) cacheBookId else bookService.getBookId()
  bookComplexBillService.setCurrentBookId(bookId)
  syncParam(param, selectedList)

  // Only the role lookup moves to Dispatchers.IO; the function resumes on the caller's context
  // before it writes memberRole.
  val role = withContext(Dispatchers.IO) {
    loadBookMemberRole(bookId)
  }
  setMemberRole(memberRole, role)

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
  // The flag is set only after loadFirstPage returns, so if any earlier step throws it stays false
  // and the next activation tries again.
  setInitialLoaded(initialLoaded, true)
}
