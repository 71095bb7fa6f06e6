/*
 * Reloads the first page of history bills after re-syncing the query params, using the normal load
 * mode.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/** 同步参数后重新加载第一页 */
internal suspend fun reloadFirstPage(
	param: MutableState<HistoryQueryParams>,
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
	// The loader is given param, so syncing first means the first-page query sees the updated
	// values rather than stale ones.
	syncParams(param)
	// Normal mode matches the initial load, unlike the refresh mode used by refreshFirstPage.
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
}
