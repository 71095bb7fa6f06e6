/*
 * Holds one order's fields plus nested logistics info; fields default empty, except totalFee ("0")
 * and invoice (false).
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

internal data class QimoyiOrderDetail(
    val id: String = "",
    val body: String = "",
    val color: String = "",
    val totalFee: String = "0",
    val payTime: String = "",
    val orderNumber: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val contactAddress: String = "",
    val logisticsPlatform: String = "",
    val invoice: Boolean = false,
    val logistics: QimoyiLogisticsInfo = QimoyiLogisticsInfo(),
) {
    /**
     * Uses a fixed fallback title when the logistics status is blank or whitespace.
     */
    val title: String get() = logistics.status.ifBlank { "订单详情" }
}
