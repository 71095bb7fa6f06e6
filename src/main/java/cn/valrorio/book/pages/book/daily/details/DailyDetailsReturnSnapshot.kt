/*
 * Captures the daily details list state as one immutable value: filters, search text, tags,
 * statistics, loaded bills, paging and scroll position.
 */
package cn.valrorio.book.pages.book.daily.details

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData

/**
 * As a data class, equality and copy() cover all twelve fields.
 */
internal data class DailyDetailsReturnSnapshot(
    val backupParams: DailyFilterParams,
    val currentBookId: Long,
    val queryParams: DailyFilterParams,
    val searchText: String,
    val selectedList: List<DetailsDailySelectedTag>,
    val statisticsData: DailyStatisticsData,
    val billList: List<DailyItemData>,
    val lastPage: Boolean,
    val pageNum: Int,
    val noMoreInDate: Boolean,
    val listIndex: Int,
    val listOffset: Int,
)
