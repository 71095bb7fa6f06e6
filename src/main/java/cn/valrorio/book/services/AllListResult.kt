/*
 * Holds one page of bills with its query condition and paging counters.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.Bill

/**
 * The defaults give an empty first page of size ten.
 */
data class AllListResult(
    val list: List<Bill> = emptyList(),
    val condition: AllCondition = createDefaultCondition(),
    val data: Map<String, Any?> = emptyMap(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val lastPage: Boolean = false,
    val totalPage: Int = 0,
)
