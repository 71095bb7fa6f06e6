/*
 * Bundles top figures, cost and sale groups and the paging condition; each part defaults to a
 * default-constructed instance.
 */
package cn.valrorio.book.services

data class DailyStatisticsBillsResult(
    val data: DailyStatisticsBillsTopData = DailyStatisticsBillsTopData(),
    val cost: DailyStatisticsBillsGroup = DailyStatisticsBillsGroup(),
    val sale: DailyStatisticsBillsGroup = DailyStatisticsBillsGroup(),
    val condition: DailySearchCondition = DailySearchCondition()
)
