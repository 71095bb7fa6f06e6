package cn.valrorio.book.pages.book.car.profit_details

/** 销售中包含 items */
data class BillSaleGroup(
    val saleId: Long = 0,
    val saleName: String = "",
    val saleAmount: Double = 0.0,
    val saleTime: String = "",
    val name: String = "",
    val allMoney: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    val saleStatus: String = "",
    val payee: ProfitDetailsPersonInfo = ProfitDetailsPersonInfo(),
    val receiptDate: String = "",
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val refund: Double = 0.0,
    val refundId: Long = 0,
    val lastApproval: String = "未申请",
    val items: List<ProfitDetailsSaleSubItem> = listOf(ProfitDetailsSaleSubItem()),
    val isOffChildItem: Boolean = true,
    val done: Boolean = false,
)
