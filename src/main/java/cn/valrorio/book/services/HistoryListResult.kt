package cn.valrorio.book.services

import cn.valrorio.common.models.Bill

/**
 * 历史账单项目列表查询结果。
 */
data class HistoryListResult(
    val list: List<Bill> = emptyList(),
    val condition: HistoryCondition = HistoryCondition(),
    val data: Map<String, Any> = emptyMap(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val lastPage: Boolean = false,
    val totalPage: Int = 0
)
