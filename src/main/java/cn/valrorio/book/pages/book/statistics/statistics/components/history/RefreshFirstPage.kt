/*
 * Reloads the first page of history bills through the shared first-page loader, passing all list,
 * paging and summary state straight through. Unlike reloadFirstPage, it does not call syncParams
 * first and it uses LoadMode.REFRESH instead of NORMAL. The current query params are reused
 * exactly as they stand.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/** 以刷新模式重新加载第一页 */
internal suspend fun refreshFirstPage(
	smoothList: SmoothPagedListDataSource<Bill>,
	loading: MutableState<Boolean>,
	loadingMore: MutableState<Boolean>,
	refreshing: MutableState<Boolean>,
	pageNum: MutableIntState,
	param: MutableState<HistoryQueryParams>,
	condition: MutableState<HistoryCondition>,
	summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
	billList: MutableState<List<Bill>>,
	lastPage: MutableState<Boolean>
) {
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
		LoadMode.REFRESH
	)
}
