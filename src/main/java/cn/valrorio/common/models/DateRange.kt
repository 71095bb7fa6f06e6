package cn.valrorio.common.models

/**
 * 收支日期范围
 */
data class DateRange (
    val endDate: String = "", //结束日期
    val startDate: String = "" //开始日期
)
