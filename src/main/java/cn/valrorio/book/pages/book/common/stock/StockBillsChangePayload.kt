/*
 * Holds a type and a count, compared by content; count defaults to zero.
 */
package cn.valrorio.book.pages.book.common.stock

data class StockBillsChangePayload(
    /**
     * 类型
     */
    val type: String = "库存",

    /**
     * 数量
     */
    val count: Int = 0,

    )
