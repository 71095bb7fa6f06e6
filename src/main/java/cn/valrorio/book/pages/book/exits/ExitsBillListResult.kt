/*
 * Holds one page of exit bills with its paging counts and the condition it was queried with. The
 * defaults describe an empty first page of 20 whose request has not succeeded.
 */
package cn.valrorio.book.pages.book.exits

import cn.valrorio.common.models.Bill

internal data class ExitsBillListResult(
    val list: List<Bill> = emptyList(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val lastPage: Boolean = false,
    val totalPage: Int = 0,
    val nomoreInDate: Boolean = false,
    val condition: ExitsStockCondition = ExitsStockCondition(),
    val requestSucceeded: Boolean = false,
)
