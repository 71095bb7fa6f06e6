package cn.valrorio.book.pages.book.statistics.investment.create

/**
 * 投资款账单数据类
 * @param billId Long 账单id
 * @property ownerId Long 当前账单记录人（负责人）
 * @property saleStatus String 收入或者支出【投入】【转出】
 * @property itemName String 流水项名称，收入【投入金额】，支出【转出金额】
 * @property money String 金额
 * @property bookkeeper InvestmentPerson 记录人
 */
data class InvestmentBill(
    val billId: Long = 0,
    val ownerId: Long = 0,
    val saleStatus: String = "投入",
    val itemName: String = if (saleStatus == "投入") "投入金额" else "转出金额",
    val money: String = "",
    val bookkeeper: InvestmentPerson = InvestmentPerson(),
    val date: String = "",
    val remarks: String = "",
    val imgList: List<String> = listOf()
)
