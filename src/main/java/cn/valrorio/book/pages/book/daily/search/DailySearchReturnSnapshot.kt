package cn.valrorio.book.pages.book.daily.search

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData

/**
 * 描述： 记录每日账单搜索页进入详情时，用于返回时恢复整页状态的快照。
 * 记录账簿、筛选、列表与滚动位置，方便还原。
 */
data class DailySearchReturnSnapshot(
	val backupParams: DailyFilterParams,
	val currentBookId: Long,
	val queryParams: DailyFilterParams,
	val searchText: String,
	val selectedList: List<SearchDailySelectedTag>,
	val statisticsData: DailyStatisticsData,
	val billList: List<DailyItemData>,
	val lastPage: Boolean,
	val pageNum: Int,
	val noMoreInDate: Boolean,
	val listIndex: Int,
	val listOffset: Int,
)
