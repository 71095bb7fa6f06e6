package cn.valrorio.book.pages.book.car.sale.components

/**
 * 单条销售销退审批信息
 */
data class RefundApproval(
    var status: String = "未申请", // 审批状态
    var flowId: Long = 0, // 审批流程ID
    var flowName: String = "", // 审批流程名称
    var recheck: Boolean = false, // 是否需要复核
    var recheckStep: Int = 1, // 所需复核档级
    var persons: List<String> = emptyList(), // 待审批人IDs
    var person1: RefundApprovalPerson = RefundApprovalPerson(),
    var person2: RefundApprovalPerson = RefundApprovalPerson(),
    var person3: RefundApprovalPerson = RefundApprovalPerson(),
    var reply: String = "", // 审批意见
    var remarks: String = "", // 备注
    var createTime: String = "" // 创建时间
)
