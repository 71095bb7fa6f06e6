package cn.valrorio.book.pages.book.car.cost.components

/**
 * 退款审批流程参数
 */
data class RefundApprovalPerson(
    var name: String = "",
    var userId: String = "",
)
