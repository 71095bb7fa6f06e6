/*
 * Captures the stock page's state for restoring on return: its filters and condition, the loaded
 * bills, the selected ids, the book and member role, paging progress, and the list's scroll
 * position.
 */
package cn.valrorio.book.pages.book.common.stock

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams

internal data class CommonStockReturnSnapshot(
    val stockParams: StockFilterParams,
    val stockCondition: StockCondition,
    val billList: List<Bill>,
    val selectedBillIds: List<Long>,
    val currentBookId: Long,
    val memberRole: String,
    val noMore: Boolean,
    val pageNum: Int,
    val listIndex: Int,
    val listOffset: Int
)
