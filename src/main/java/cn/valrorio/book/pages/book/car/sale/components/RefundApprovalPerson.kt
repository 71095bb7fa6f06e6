package cn.valrorio.book.pages.book.car.sale.components

/**
 * 单条销售销退审批信息的人员对象
 */
data class RefundApprovalPerson(
    var name: String = "",
    var userId: String = ""
)
