/*
 * One page of daily bills; defaults describe an unsuccessful, empty first page of size 10, not
 * marked as last.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.DailyItemData

data class DailyBillListResult(
    val success: Boolean = false,
    val list: List<DailyItemData> = emptyList(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val lastPage: Boolean = false
)
