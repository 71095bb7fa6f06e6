/*
 * Carries one page of Bill results together with the ComplexCondition, a map of extra data, and
 * paging counters.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.Bill

/**
 * By default the result has no bills, pageNum 1, pageSize 10, and total and totalPage 0.
 */
data class ComplexListResult(
    val list: List<Bill> = emptyList(),
    val condition: ComplexCondition = ComplexCondition(),
    val data: Map<String, Any> = emptyMap(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val lastPage: Boolean = false,
    val totalPage: Int = 0
)
