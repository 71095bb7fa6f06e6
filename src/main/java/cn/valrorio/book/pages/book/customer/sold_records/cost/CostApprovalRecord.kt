package cn.valrorio.book.pages.book.customer.sold_records.cost

// 审批记录
data class CostApprovalRecord(
    val status: String = "",
    val remarks: String = "",
    val reply: String = "",
    val handleTime: String = "",
    val approver: CostApprovalPerson = CostApprovalPerson()
)
