/*
 * Describes one cost entry with payment, refund, approval and nested sub-item fields, all
 * defaulted so a no-argument call builds a placeholder.
 */
package cn.valrorio.book.pages.book.car.profit_details

/**
 * By default, items holds one blank sub-item rather than an empty list, and lastApproval starts at
 * a fixed status label.
 */
data class BillCostGroup(
    val costId: Long = 0L,
    val costName: String = "",
    val costAmount: Double = 0.0,
    val costTime: String = "",
    val name: String = "",
    val allMoney: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    val payStatus: String = "",
    val payer: ProfitDetailsPersonInfo = ProfitDetailsPersonInfo(),
    val payDate: String = "",
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val refund: Double = 0.0,
    val refundId: Long = 0L,
    val lastApproval: String = "未申请",
    val items: List<ProfitDetailsCostSubItem> = listOf(
        ProfitDetailsCostSubItem()
    ),
    val isOffChildItem: Boolean = true,
    val done: Boolean = false
)
