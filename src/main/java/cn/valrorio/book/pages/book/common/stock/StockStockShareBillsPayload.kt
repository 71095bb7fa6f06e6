package cn.valrorio.book.pages.book.common.stock

import cn.valrorio.common.models.Bill

/**
 * 库存单据分享数据
 */
data class StockStockShareBillsPayload(
    /**
     * 类型
     */
    val type: String = "库存",
    /**
     * 库存单据
     */
    val list: List<Bill> = emptyList<Bill>()
)
