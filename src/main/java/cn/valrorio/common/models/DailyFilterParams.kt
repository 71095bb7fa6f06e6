/*
 * Holds the mutable criteria for a paged daily-records query. Its defaults enable date filtering,
 * select every sale type and cover the current calendar month from its first to its last day.
 */
package cn.valrorio.common.models

import java.util.Calendar

/**
 * 筛选条件。
 */
data class DailyFilterParams(
    var pageIndex: Int = 1,
    /** 是否按日期筛选，默认 true */
    var checkDate: Boolean = true,
    /** 按什么日期筛选。默认"收支日期" */
    var dateType: String = "收支日期",
    /** 起始日期 YYYY-MM-DD，默认本月第一天 */
    var startDate: String = defaultStartDate(),
    /** 结束日期 YYYY-MM-DD，默认本月最后一天 */
    var endDate: String = defaultEndDate(),
    /** 销售类型。默认 "全部" */
    var saleType: String = "全部",
    /** 人员（单个） */
    var person: DailyPersonFilterRef = DailyPersonFilterRef(),
    /** 人员列表 */
    var persons: List<DailyPersonFilterRef> = emptyList(),
    var links: List<String> = emptyList(),
    /** 项目字符串列表 */
    var item: List<String> = emptyList(),
    /** 支付方式字符串列表 */
    var payType: List<String> = emptyList(),
    var appr: List<String> = emptyList(),
    /** 搜索关键词 */
    var searchVal: String = ""
) {
    companion object {
        /**
         * Builds the first day of the current month, with the day fixed at 01.
         */
        fun defaultStartDate(): String {
            val cal = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so the + 1 turns index 2 into "03".
            return String.format(
                "%04d-%02d-01",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1
            )
        }

        /**
         * Builds the last day of the current month, with the month padded in the same way as
         * defaultStartDate.
         */
        fun defaultEndDate(): String {
            val cal = Calendar.getInstance()
            // getActualMaximum returns the month's real length, so February yields 28 or 29 and
            // April yields 30.
            val lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
            return String.format(
                "%04d-%02d-%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                lastDay
            )
        }
    }
}
