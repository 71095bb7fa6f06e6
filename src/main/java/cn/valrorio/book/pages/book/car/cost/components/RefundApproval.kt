package cn.valrorio.book.pages.book.car.cost.components

/**
 * 退款审批参数
 */
data class RefundApproval(
    var status: String = "未申请",
    var flowId: Long = 0L,
    var flowName: String = "",
    var recheck: Boolean = false,// 是否允许当前层级复审
    var recheckStep: Int = 1,// 当前层级复审次数
    var persons: List<String> = emptyList(),
    var person1: RefundApprovalPerson = RefundApprovalPerson(),
    var person2: RefundApprovalPerson = RefundApprovalPerson(),
    var person3: RefundApprovalPerson = RefundApprovalPerson(),
    var reply: String = "",
    var remarks: String = "",
    var createTime: String = "",
)
