/*
 * Cost, sale and earnings money totals, each defaulting to a zero MoneyInfo.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.MoneyInfo

data class DailySectionData(
    val allCost: MoneyInfo = MoneyInfo("0", 0.0),
    val allSale: MoneyInfo = MoneyInfo("0", 0.0),
    val earnings: MoneyInfo = MoneyInfo("0", 0.0)
)
