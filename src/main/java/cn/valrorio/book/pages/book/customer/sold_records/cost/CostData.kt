package cn.valrorio.book.pages.book.customer.sold_records.cost

// 成本数据类
data class CostData(
    val costId: Long = 0,
    val ownerId: String = "",
    val owner: String = "",
    val name: String = "发动机机油",  // 默认名称
    val type: String = "",
    val price: String = "",
    val count: String = "1",  // 默认数量为1
    val allMoney: CostMoneyInfo = CostMoneyInfo(),
    val date: String = "",
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val approval: CostApprovalInfo = CostApprovalInfo(),
    val lastApproval: String = "未申请",
    val createTime: String = ""
)
