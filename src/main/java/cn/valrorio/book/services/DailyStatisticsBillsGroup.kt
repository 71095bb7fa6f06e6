/*
 * One statistics group: a count, a money total and its line items.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.MoneyInfo

data class DailyStatisticsBillsGroup(
    val total: Int = 0,
    val money: MoneyInfo = MoneyInfo("0", 0.0),
    val list: List<DailyStatisticsBillsLineItem> = emptyList()
)
