/*
 * Runs the first load of the history panel once it becomes active. It resolves the book id, points
 * the history bill service at that book, syncs the query params, fetches the member role off the
 * main thread, then loads the first page in normal mode. The initialLoaded flag stops later calls
 * from running this again.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.bookHistoryBillService
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 首次加载数据：只在组件激活后执行一次 */
internal suspend fun loadInitialPage(
	active: Boolean,
	cacheBookId: Long,
	initialLoaded: MutableState<Boolean>,
	param: MutableState<HistoryQueryParams>,
	memberRole: MutableState<String>,
	smoothList: SmoothPagedListDataSource<Bill>,
	loading: MutableState<Boolean>,
	loadingMore: MutableState<Boolean>,
	refreshing: MutableState<Boolean>,
	pageNum: MutableIntState,
	condition: MutableState<HistoryCondition>,
	summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
	billList: MutableState<List<Bill>>,
	lastPage: MutableState<Boolean>
) {
	// Returns early when the panel is inactive or has already loaded, so repeated calls do
	// nothing.
	if (!active || initialLoaded.value) return
	// cacheBookId <= 0 时回退到当前账本
	val bookId = if (cacheBookId > 0) {
		cacheBookId
	} else {
		bookService.getBookId()
	}

	bookHistoryBillService.setCurrentBookId(bookId)
	syncParams(param)
	// 在 IO 线程查询当前账本角色
	val roleFound = withContext(Dispatchers.IO) { loadBookRole(bookId) }
	memberRole.value = roleFound
	cashbookStatisticsHistoryPanelLoadFirstPage(
		smoothList,
		loading,
		loadingMore,
		refreshing,
		pageNum,
		param,
		condition,
		summaryData,
		billList,
		lastPage,
		LoadMode.NORMAL
	)
	// This is set last, so a failure or cancellation in any earlier step leaves it false and a
	// later call tries again.
	initialLoaded.value = true
}
