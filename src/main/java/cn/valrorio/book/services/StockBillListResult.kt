/*
 * Carries one page of stock bills with paging counters, optional statistics and the filter
 * condition that applies to it.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockStatisticsData

/**
 * Built with no arguments, it is an unsuccessful empty first page of size 10.
 */
data class StockBillListResult(
    val success: Boolean = false,
    val list: List<Bill> = emptyList(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val data: StockStatisticsData? = null,
    val lastPage: Boolean = false,
    val totalPage: Int = 0,
    val nomoreInDate: Boolean = false,
    val condition: StockCondition = StockCondition()
)
