package cn.valrorio.book.pages.book.statistics.investment.investment.components

/**
 * 投资模式 投资项目
 */
data class InvestmentListItem(
    val id: Long = 0,
    val billId: Long = 0,
    val itemType: String = "",
    val itemName: String = "",
    val itemMoney: Double = 0.0,
    val itemMoneyStr: String = "0", // 格式化后的价格
    val allMoney: String = "",
    val saleStatus: String = "",
    val refund: Int = 0,
    val payStatus: String = "",
    val itemNum: String = "",
    val person: String = "",
    val content: String = "",
    val updateTime: String = "",
    val payType: String = "", // 账目类型
    val checked: Boolean = false,
    val isUpt: Boolean = false,
)
