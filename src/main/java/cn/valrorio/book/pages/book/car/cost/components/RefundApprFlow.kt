package cn.valrorio.book.pages.book.car.cost.components

/**
 * 退款审批流程参数
 */
data class RefundApprFlow(
    val id: Long = 0L,
    val flowId: Long = 0L,
    val flowName: String = "",
    val level1: RefundApprFlowLevel = RefundApprFlowLevel(),
    val level2: RefundApprFlowLevel = RefundApprFlowLevel(),
    val level3: RefundApprFlowLevel = RefundApprFlowLevel(),
)
