package cn.valrorio.finance.pages.bookset.stat.profit

/**
 * 利润表的查询日期范围。
 */
internal data class ProfitDateRange(
    val sdate: String,
    val edate: String
)
