/*
 * Bundles one page of bills with its filter condition, tips data and paging counters; a default
 * instance describes an empty first page of size ten.
 */
package cn.valrorio.book.pages.book.tips.components

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.TipsInfo

data class TipsListResult(
    val bills: List<Bill> = emptyList(),
    val condition: TipsCondition = TipsCondition(),
    val data: TipsInfo = createDefaultTipsInfo(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val totalPage: Int = 0,
    val isLastPage: Boolean = false,
    val nomoreInDate: Boolean = false
)
