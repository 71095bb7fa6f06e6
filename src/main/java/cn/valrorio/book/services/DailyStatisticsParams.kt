/*
 * Holds mutable daily statistics filter state; the date defaults call monthStartDate() and
 * monthEndDate() anew for each instance built without explicit dates.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.DailyPersonFilterRef

data class DailyStatisticsParams(
    var pageIndex: Int = 1,
    var priceType: Int = 0,
    var startPrice: String = "",
    var endPrice: String = "",
    var payPersons: List<DailyPersonFilterRef> = emptyList(),
    var payAccounts: List<String> = emptyList(),
    var links: List<DailyStatisticsLinkRef> = emptyList(),
    var saletype: String = "",
    var item: List<String> = emptyList(),
    var appr: List<String> = emptyList(),
    var dateType: String = "收支日期",
    var startDate: String = monthStartDate(),
    var endDate: String = monthEndDate(),
    var selectAll: Boolean = true,
    var ignore: List<Long> = emptyList(),
) {
    /**
     * Plain copy() shares list instances; this rebuilds each list and calls copy() on every person
     * and link element, so edits to the copy stay separate.
     */
    fun copyData(): DailyStatisticsParams {
        return copy(
            payPersons = payPersons.map { it.copy() },
            payAccounts = payAccounts.toList(),
            links = links.map { it.copy() },
            item = item.toList(),
            appr = appr.toList(),
            ignore = ignore.toList(),
        )
    }
}
