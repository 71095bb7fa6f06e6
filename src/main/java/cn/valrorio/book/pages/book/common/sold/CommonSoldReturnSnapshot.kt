/*
 * Holds the sold view's filter params, sold condition, loaded bills, selected bill ids, book id,
 * member role, paging flags and list position as one immutable value.
 */
package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldFilterParams

/**
 * Data-class equality and copy cover all ten fields.
 */
internal data class CommonSoldReturnSnapshot(
    val soldParams: SoldFilterParams,
    val soldCondition: SoldCondition,
    val billList: List<Bill>,
    val selectedBillIds: List<Long>,
    val currentBookId: Long,
    val memberRole: String,
    val noMore: Boolean,
    val pageNum: Int,
    val listIndex: Int,
    val listOffset: Int,
)
