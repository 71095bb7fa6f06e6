/*
 * Holds one immutable set of investment filter choices, covering account, dates, persons, items
 * and the more-options flag.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

/**
 * Every parameter has a default, so a no-argument snapshot is valid and copy can change single
 * fields.
 */
internal data class InvestmentFilterSnapshot(
    val accountName: String = "",
    val accountItemName: String = "",
    val selectedPayTypeAccountId: Long = 0L,
    val dateType: String = "记账日期",
    val billType: String = "全部记账",
    val startDate: String = "",
    val endDate: String = "",
    val persons: List<InvestmentPerson> = emptyList(),
    val payPersons: List<InvestmentPerson> = emptyList(),
    val items: List<String> = emptyList(),
    val checked: String = "全部",
    val showMore: Boolean = false
)
