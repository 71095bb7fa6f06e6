package cn.valrorio.book.pages.book.car.sale.components

/**
 * 单条销售销退审批流程级别信息
 */
data class RefundApprFlowLevel(
    val persons: List<RefundApprFlowPerson> = emptyList()
)
