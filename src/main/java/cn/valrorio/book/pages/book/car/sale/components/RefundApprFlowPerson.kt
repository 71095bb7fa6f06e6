package cn.valrorio.book.pages.book.car.sale.components

/**
 * 单条销售销退审批流程人员信息
 */
data class RefundApprFlowPerson(
    val userId: String = ""
)
