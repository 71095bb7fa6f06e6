/*
 * Carries one page of stock statistic bills with their filter condition, an extra data map and
 * paging counts.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.Bill

/**
 * With all defaults, an empty result is page 1, size 10, with zero total.
 */
data class StockStatListResult(
    val list: List<Bill> = emptyList(),
    val condition: StockStatCondition = StockStatCondition(),
    val data: Map<String, Any> = emptyMap(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val lastPage: Boolean = false,
    val totalPage: Int = 0,
)
