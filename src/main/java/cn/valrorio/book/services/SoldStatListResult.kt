/*
 * Groups a page of Bill rows with a SoldStatCondition, a free-form string-keyed map and paging
 * counters; defaults start at page 1, size 10.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.Bill

data class SoldStatListResult(
    val list: List<Bill> = emptyList(),
    val condition: SoldStatCondition = SoldStatCondition(),
    val data: Map<String, Any?> = emptyMap(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val lastPage: Boolean = false,
    val totalPage: Int = 0,
)
