/*
 * Carries optional paging and date fields; each defaults to null when unset.
 */
package cn.valrorio.book.services

data class DailyStatisticsParamsUpdate(
    val pageIndex: Int? = null,
    val dateType: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val selectAll: Boolean? = null,
)
