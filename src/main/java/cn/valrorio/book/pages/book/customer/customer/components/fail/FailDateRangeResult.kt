package cn.valrorio.book.pages.book.customer.customer.components.fail

/**
 * 日期范围筛选结果（失败跟进）
 */
data class FailDateRangeResult(
    val dateType: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val activeDateField: Int = 0
)
