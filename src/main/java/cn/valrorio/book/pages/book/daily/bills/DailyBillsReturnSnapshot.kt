package cn.valrorio.book.pages.book.daily.bills

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData

/**
 * 返回日账单页时恢复的页面快照。
 */
internal data class DailyBillsReturnSnapshot(
    val originalParams: DailyFilterParams,
    val activeParams: DailyFilterParams,
    val title: String,
    val pageType: String,
    val billList: List<DailyItemData>,
    val statisticsData: DailyStatisticsData,
    val lastPage: Boolean,
    val pageNum: Int,
    val listIndex: Int,
    val listOffset: Int
)
