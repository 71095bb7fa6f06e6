package cn.valrorio.book.pages.book.car.sale.components

/**
 * 单条销售销退审批流程配置
 */
data class RefundApprFlow(
    val id: Long = 0,
    val flowId: Long = 0,
    val flowName: String = "",
    val level1: RefundApprFlowLevel = RefundApprFlowLevel(),
    val level2: RefundApprFlowLevel = RefundApprFlowLevel(),
    val level3: RefundApprFlowLevel = RefundApprFlowLevel()
)
