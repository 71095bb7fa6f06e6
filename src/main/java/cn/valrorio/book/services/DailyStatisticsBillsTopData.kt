/*
 * Immutable holder for sale, earnings and cost amounts plus separate cost and sale counts, all
 * zero by default.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.MoneyInfo

data class DailyStatisticsBillsTopData(
    val sale: MoneyInfo = MoneyInfo("0", 0.0),
    val earnings: MoneyInfo = MoneyInfo("0", 0.0),
    val cost: MoneyInfo = MoneyInfo("0", 0.0),
    val costNum: Int = 0,
    val saleNum: Int = 0,
)
