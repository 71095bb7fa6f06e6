/*
 * Groups the stock filter parameters and condition, loaded bills, error text, and list index and
 * offset into one immutable value.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams

internal data class WholesalePublishBillsReturnSnapshot(
    val stockParams: StockFilterParams,
    val stockCondition: StockCondition,
    val billList: List<Bill>,
    val errorText: String,
    val listIndex: Int,
    val listOffset: Int
)
